package com.ixrivex.space.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.MyActivity;
import com.ixrivex.space.data.table.data.DMessage;
import com.ixrivex.space.fragment.TextMessageCardFragment;
import com.ixrivex.space.udpserver.UdpSendReceive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The text-messages tab (issue 6, job 2). */
@RunWith(RobolectricTestRunner.class)
public class TextMessagesTabTest {

    @Test
    public void sendEditCopyAndDeleteMessages() {
        UdpSendReceive.broadcastAddress = "127.0.0.1";
        ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("sdcard").toPath());
        MyActivity a = Robolectric.buildActivity(MyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = tab(a);
        EditText edit = tab.findViewById(R.id.edit_text);
        Button submit = tab.findViewById(R.id.btn_submit);

        edit.setText("   ");
        submit.performClick();
        assertEquals(0, DMessage.data().size());

        edit.setText("hello");
        submit.performClick();
        DMessage first = rows(tab).get(0);
        assertEquals("hello", DMessage.data(first.getId()).getMessage());
        assertEquals("hello", text(row(tab, 0), R.id.tv_content2));
        assertEquals("", edit.getText().toString());

        row(tab, 0).findViewById(R.id.btn_edit).performClick();
        assertEquals("hello", edit.getText().toString());
        assertEquals("修改", submit.getText().toString());
        edit.setText("hello again");
        submit.performClick();
        assertEquals("hello again", DMessage.data(first.getId()).getMessage());
        assertEquals("hello again", text(row(tab, 0), R.id.tv_content2));

        // after an edit the button sends again
        edit.setText("second");
        submit.performClick();
        assertEquals(2, DMessage.data().size());
        assertEquals("second", text(row(tab, 1), R.id.tv_content2));

        row(tab, 0).findViewById(R.id.btn_copy).performClick();
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        assertEquals("hello again", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copysuccess), ShadowToast.getTextOfLatestToast());

        row(tab, 0).findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        assertNull(DMessage.data(first.getId()));
        assertEquals(1, rows(tab).size());
        assertEquals("second", text(row(tab, 0), R.id.tv_content2));
    }

    private static View tab(MyActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof TextMessageCardFragment) return f.getView();
        }
        throw new AssertionError("no text tab");
    }

    @SuppressWarnings("unchecked")
    private static List<DMessage> rows(View tab) {
        RecyclerView rcv = tab.findViewById(R.id.rcv_data);
        return ((BaseQuickAdapter<DMessage, ?>) rcv.getAdapter()).getData();
    }

    private static View row(View tab, int i) {
        RecyclerView rcv = tab.findViewById(R.id.rcv_data);
        rcv.measure(0, 0);
        rcv.layout(0, 0, 1080, 1920);
        return rcv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
