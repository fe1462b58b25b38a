/*
 * Drives the port editor and the password editor: each check types a value, presses OK, and then
 * looks at the toast, whether the screen closed, and what was stored on the user record. setUp
 * stores 8080 and 8443 as the two ports of user 1, so each port editor has a known other port to
 * clash with.
 */
package com.ixrivex.space.screens;

import static com.ixrivex.space.Phone.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ixrivex.space.Phone;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.EditPasswordActivity;
import com.ixrivex.space.activity.EditPortActivity;
import com.ixrivex.space.data.table.data.DPlayUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The port and password editors and their rules. */
@RunWith(RobolectricTestRunner.class)
public class EditScreensTest {

    /**
     * This is user 1, the record the editors write to, and the assertions read values back from
     * it.
     */
    private DPlayUser user;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        user = DPlayUser.data(1L);
        user.setPort(8080);
        user.setHttpsPort(8443);
    }

    @After
    public void tearDown() {
        Phone.tearDown();
    }

    /** Types the value, presses OK and answers whether the editor closed. */
    private static boolean save(Activity editor, int field, String value) {
        ((EditText) editor.findViewById(field)).setText(value);
        // Pressing OK runs the editor's validation, and a rejected value leaves the screen open.
        click(editor, R.id.iv_ok);
        return editor.isFinishing();
    }

    @Test
    public void httpPortEditorTurnsDownBadPortsAndSavesAGoodOne() {
        Activity editor = Phone.open(EditPortActivity.class, new Intent().putExtra("type", 1));

        // Empty input fails the number check before any range check is reached.
        assertFalse(save(editor, R.id.et_port, ""));
        assertEquals("请输入整数类型", ShadowToast.getTextOfLatestToast());
        assertFalse(save(editor, R.id.et_port, "1000"));
        assertEquals("请输入大于1000且小于65335的端口", ShadowToast.getTextOfLatestToast());
        // Both 1000 and 65536 fall outside the accepted range, while 1001 below is accepted, so
        // 1000 itself is excluded.
        assertFalse(save(editor, R.id.et_port, "65536"));
        assertEquals("请输入大于1000且小于65335的端口", ShadowToast.getTextOfLatestToast());
        // 8443 is the HTTPS port set in setUp, so it is refused as a clash even though it lies in
        // range.
        assertFalse(save(editor, R.id.et_port, "8443"));
        assertEquals("两个端口不能设置相同", ShadowToast.getTextOfLatestToast());
        // None of the rejected values reached the stored port.
        assertEquals(8080, user.getPort());

        assertTrue(save(editor, R.id.et_port, "1001"));
        assertEquals(1001, user.getPort());
        // A saved change finishes the editor with result code 1.
        assertEquals(1, shadowOf(editor).getResultCode());

        // the same port again is no change
        editor = Phone.open(EditPortActivity.class, new Intent().putExtra("type", 1));
        assertTrue(save(editor, R.id.et_port, "1001"));
        // Saving the unchanged value still closes the editor, but the result stays
        // RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
    }

    @Test
    public void httpsPortEditorTurnsDownTheHttpPort() {
        // Type 2 edits the HTTPS port, so the HTTP port 8080 is the one it must differ from.
        Activity editor = Phone.open(EditPortActivity.class, new Intent().putExtra("type", 2));

        assertFalse(save(editor, R.id.et_port, "8080"));
        assertEquals("两个端口不能设置相同", ShadowToast.getTextOfLatestToast());
        assertTrue(save(editor, R.id.et_port, "9443"));
        assertEquals(9443, user.getHttpsPort());
        // Only the HTTPS port changed.
        assertEquals(8080, user.getPort());
    }

    @Test
    public void passwordEditorTurnsDownOver32Characters() {
        Activity editor = Phone.open(EditPasswordActivity.class, null);
        // max is exactly 32 characters: 26 letters and six digits.
        String max = "abcdefghijklmnopqrstuvwxyz012345";

        // At 33 characters the password is refused, and the stored password keeps its earlier
        // value.
        assertFalse(save(editor, R.id.et_password, max + "6"));
        assertEquals("请输入长度不大于32的密码", ShadowToast.getTextOfLatestToast());
        assertEquals("123456", user.getPassword());
        assertTrue(save(editor, R.id.et_password, max));
        assertEquals(max, user.getPassword());
    }
}
