/*
 * Shows the saved text messages as a chat-style list and lets the user send, edit, delete and copy
 * them. The shared `messages` list is the adapter's data, so each reload clears and refills it in
 * place from the `DMessage` store, sorted by creation time, and then the adapter is notified. The
 * submit button's label picks the action: "发送" creates a new record, and any other label updates
 * the record whose id is in `edit_id`. A row's edit button sets that label and id, and `getData`
 * resets both. `getData` writes to `btn_submit`, so it needs `initView` to have run before
 * `initData`, `onResume` or an event reload.
 */
package com.ixrivex.space.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.BaseFragment;
import com.ixrivex.space.data.RM;
import com.ixrivex.space.data.table.data.DMessage;
import com.ixrivex.space.util.DateTime;
import com.ixrivex.space.util.RecyManager;
import com.ixrivex.space.util.SortUtil;
import com.ixrivex.space.util.ToastManager;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.view.DeleteLabelDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TextMessageCardFragment extends BaseFragment {

    private RecyclerView rcv_data;
    private EditText editText;
    private Button btn_submit;

    private MultiAdapter multiAdapter = null;
    /**
     * This same list object is handed to the adapter, so it is only ever cleared and refilled,
     * never replaced. Replacing it would leave the adapter showing the old list.
     */
    private List<DMessage> messages = new ArrayList<>();
    /**
     * Holds the id of the message being edited. A value of 0 means no edit is in progress.
     */
    private long edit_id = 0;
    /**
     * Chooses the row layout from each item's type: 1 uses the sent-message layout and 2 the
     * response layout. Implementing `LoadMoreModule` is what lets `getLoadMoreModule` return a
     * module in `initAdapter`.
     */
    public class MultiAdapter extends BaseMultiItemQuickAdapter<DMessage, BaseViewHolder> implements LoadMoreModule {
        public MultiAdapter(List<DMessage> data) {
            super(data);
            addItemType(1, R.layout.layout_user_msg_chat_item_send);
            addItemType(2, R.layout.layout_user_msg_chat_item_response);
        }

        @Override
        protected void convert(BaseViewHolder helper, DMessage item) {
            helper.setText(R.id.tv_content2, item.getMessage());
            // `createTime` is kept in seconds and is multiplied by `1000L` to get the milliseconds
            // `Date` expects. The `L` makes the multiplication long, so large second counts cannot
            // overflow an int.
            helper.setText(R.id.tv_msg_time, new SimpleDateFormat("MM月dd HH:mm").format(new Date(item.getCreateTime()*1000L)));

            helper.getView(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remembers the row and loads its text into the input. The new button label
                    // then sends the next submit down the update branch of `onClick`.
                    edit_id = item.getId();
                    editText.setText(item.getMessage());
                    btn_submit.setText("修改");
                }
            });
            helper.getView(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeleteLabelDialog dialog = new DeleteLabelDialog(getContext(), getString(R.string.suredeletemessage));
                    dialog.setOnClickListener(new DeleteLabelDialog.OnClickListener() {
                        @Override
                        public void delete() {
                            // Removes the stored record first and then the same object from
                            // `messages`. Because that list is the adapter's data,
                            // `notifyDataSetChanged` redraws the list without the row.
                            item.delete();
                            messages.remove(item);
                            multiAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void dismiss() {

                        }
                    });

                    dialog.show();
                }
            });
            helper.getView(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyText(item.getMessage());
                }
            });
        }
    }

    /**
     * Puts the text on the system clipboard as a plain-text clip and then confirms with a short
     * toast.
     */
    private void copyText(String mes){
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("simple text copy",mes);
        clipboardManager.setPrimaryClip(clipData);
        ToastManager.showShortToast(getContext(), getString(R.string.copysuccess));
    }

    /**
     * This id is matched together with `position` against incoming events in `receiveEvent`, so
     * that only the addressed fragment reloads. 1002 is used only when no arguments were set.
     */
    private long fragmentUid = 1002;

    /**
     * The system re-creates fragments through this public no-argument constructor. The uid and
     * position are then restored from the arguments in `onCreate`.
     */
    public TextMessageCardFragment(){

    }

    private TextMessageCardFragment(int uid,int pos) {
        this.fragmentUid = uid;
        this.position = pos;
    }

    public static TextMessageCardFragment newInstance(int uid,int pos) {
        TextMessageCardFragment fragment = new TextMessageCardFragment(uid, pos);
        // Kept in the arguments so an instance the system re-creates gets the same uid and position.
        Bundle args = new Bundle();
        args.putInt("uid", uid);
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments override the field defaults. A missing key reads as 0 from `getInt`.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentUid = getArguments().getInt("uid");
            position = getArguments().getInt("pos");
        }
    }

    @Override
    protected int setLayout() {
        return R.layout.fragment_textmessage;
    }

    @Override
    protected void initView() {
        rcv_data = getView().findViewById(R.id.rcv_data);
        editText = getView().findViewById(R.id.edit_text);
        View fit_view = getView().findViewById(R.id.fit_view);
        Activity activity = requireActivity();
        View rootView = activity.findViewById(android.R.id.content);
        // From API 30 on, the insets listener can ask directly whether the IME is visible. Older
        // versions rely only on the pre-draw height check. Both paths grow the spacer view
        // `fit_view` to the keyboard height so that the input stays above it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getView().setOnApplyWindowInsetsListener((v, insets) -> {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                boolean visible = insets.isVisible(WindowInsets.Type.ime());
                int screenHeight = rootView.getRootView().getHeight();
                // This is the root view's height minus the bottom of the visible frame. For
                // example, a height of 2400 and a visible bottom of 1500 give 900. That is more
                // than 15% of 2400 (360), so the spacer becomes 900 tall.
                int keyboardHeight = screenHeight - r.bottom;

                if (fit_view != null) {
                    ViewGroup.LayoutParams layoutParams = fit_view.getLayoutParams();
                    if (visible || keyboardHeight > screenHeight * 0.15) {
                        layoutParams.height  = keyboardHeight;
                    } else {
                        layoutParams.height = 0;
                    }
                    fit_view.setLayoutParams(layoutParams);
                }

                // The insets are returned unchanged so that they still reach the other views.
                return insets;
            });
        } else {
            ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    Rect r = new Rect();
                    rootView.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootView.getRootView().getHeight();
                    int keyboardHeight = screenHeight - r.bottom;
                    boolean isKeyboardShown = keyboardHeight > screenHeight * 0.15;
                    if (fit_view != null) {
                        ViewGroup.LayoutParams layoutParams = fit_view.getLayoutParams();
                        if (isKeyboardShown) {
                            layoutParams.height = keyboardHeight;
                        } else {
                            layoutParams.height = 0;
                        }
                        fit_view.setLayoutParams(layoutParams);
                    }
                    // Returning true lets the pending draw go ahead. This check runs before each
                    // draw of the root view tree.
                    return true;
                }
            };
            rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }

        btn_submit = getView().findViewById(R.id.btn_submit);
        // The fragment itself handles the click, and `onClick` routes by view id.
        btn_submit.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        initAdapter();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_submit) {
            String mes = editText.getText().toString().trim();
            // Text that is empty after trimming is ignored, and the edit state is left as it is.
            if (mes.isEmpty()){
                return;
            }
            if (btn_submit.getText().toString().equals("发送")){
                DMessage msg = new DMessage();
                // A new record gets a fresh id from `RM` and item type 1, so it is drawn with the
                // sent-message layout. It is put into the store and appended to the shown list.
                msg.setId(RM.M().createID(DMessage.class));
                msg.setItemType(1);
                msg.setType(1);
                msg.setMessage(mes);
                msg.setAbsoultePath("");
                msg.setCreateTime(DateTime.time());
                DMessage.data().put(msg.getId(), msg);
                messages.add(msg);
                // Scrolls to the end of the list so that the new message is visible.
                rcv_data.scrollToPosition(messages.size());
            }else {
                // If the lookup returns null, nothing is changed and only the edit state is reset
                // back to the send mode.
                DMessage item = DMessage.data(edit_id);
                if (item!=null) {
                    item.setMessage(mes);
                }
                edit_id = 0;
                btn_submit.setText("发送");
            }
            editText.setText("");
            multiAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }
    private int position = 0;

    @Override
    public void onResume() {
        super.onResume();
        getData();
        multiAdapter.notifyDataSetChanged();
    }

    private void initAdapter(){
        // The data is loaded before the adapter is built, so the first bind already has the
        // messages.
        getData();
        RecyManager recyManager = new RecyManager();
        recyManager.setBaseVertical(getContext(), rcv_data);
        recyManager.setItemDecoration(rcv_data, 0, 0, 0, 0);
        multiAdapter = new MultiAdapter(messages);
        //加载更多
        BaseLoadMoreModule loadMoreModule = multiAdapter.getLoadMoreModule();
        loadMoreModule.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // All messages are loaded at once, so a load-more request is ended at once.
                loadMoreModule.loadMoreEnd();
            }
        });
        rcv_data.setAdapter(multiAdapter);
        multiAdapter.notifyDataSetChanged();

        // The scroll is delayed by 100 ms on a background thread and then posted to the main
        // looper, because views may only be touched on the main thread.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            new Handler(Looper.getMainLooper()).post(()->{
                rcv_data.scrollToPosition(messages.size());
            });
        }).start();
    }

    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        int code = event.getCode();
        long curFragmentUid = event.getFragmentUid();
        int position = event.getPosition();
        int eventID = event.getEventID();
        // A reload happens only for a `FragmentTab_MY` event whose position and uid both match
        // this fragment and whose id is `TEXT_MESSAGE`. The list is then scrolled to its end.
        if (code == EventBusCode.EventCode.FragmentTab_MY){
            // 更新
            Log.d("receiveEvent", "pos:"+this.position+", fragmentUid:"+fragmentUid);
            if (position == this.position && curFragmentUid == fragmentUid) {
                if (eventID == EventBusCode.EventID.TEXT_MESSAGE){
                    getData();
                    multiAdapter.notifyDataSetChanged();
                    rcv_data.scrollToPosition(messages.size());
                }
            }
        }
    }

    /**
     * Resets the edit mode, then refills the shared list with every stored message, sorted by
     * `SortUtil` on creation time.
     */
    private void getData(){
        edit_id = 0;
        btn_submit.setText("发送");
        messages.clear();
        List<DMessage> dMessageList = DMessage.data().toList(null);
        SortUtil.sort(dMessageList, "getCreateTime#1");
        messages.addAll(dMessageList);
    }
}
