/*
 * Lists the uploaded-file records and shows a progress strip for an upload in progress. `getData`
 * rebuilds the shared `datas` list, which is the adapter's data. It skips records flagged as
 * deleted, deletes records whose file is gone from disk, and keeps only records the media store
 * can resolve, filling each one from that entry. Events addressed to this fragment's uid and
 * position either trigger a reload or update the progress strip. `getData` shows or hides the
 * empty tip, so `initView` must have bound the views before `initAdapter`, `onResume` or an event
 * reload runs.
 */
package com.ixrivex.space.fragment;

import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ixrivex.space.R;
import com.ixrivex.space.activity.BaseFragment;
import com.ixrivex.space.data.FileEntity;
import com.ixrivex.space.data.table.data.DUploadFile;
import com.ixrivex.space.model.FileModel;
import com.ixrivex.space.service.UploadProcess;
import com.ixrivex.space.util.FileUtil;
import com.ixrivex.space.util.RecyManager;
import com.ixrivex.space.util.StringUtils;
import com.ixrivex.space.util.eventbus.Event;
import com.ixrivex.space.util.eventbus.EventBusCode;
import com.ixrivex.space.view.DeleteLabelDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UploadFileCardFragment extends BaseFragment {
    private RecyclerView rcv_data;
    private BaseQuickAdapter<DUploadFile, BaseViewHolder> adapter;
    /**
     * This list object is passed to the adapter and is only ever cleared and refilled in place.
     */
    private List<DUploadFile> datas = new ArrayList<>();
    private TextView tv_tips_no_data;
    private LinearLayout llt_uploading;
    /**
     * These are the progress-strip views in the fragment layout. The adapter's `convert` declares
     * locals with the same names, but those come from each row's layout.
     */
    private TextView tv_filetitle, tv_absoultePath, tv_received, tv_size;

    /**
     * This id is matched together with `position` in `receiveEvent`. 1001 applies only when no
     * arguments were set.
     */
    private long fragmentUid = 1001;

    /**
     * The system uses this public no-argument constructor when it re-creates the fragment. The uid
     * and position come back from the arguments in `onCreate`.
     */
    public UploadFileCardFragment(){

    }

    private UploadFileCardFragment(int uid,int pos) {
        this.fragmentUid = uid;
        this.position = pos;
    }

    public static UploadFileCardFragment newInstance(int uid,int pos) {
        UploadFileCardFragment fragment = new UploadFileCardFragment(uid, pos);
        // Kept in the arguments so an instance the system re-creates gets the same uid and position.
        Bundle args = new Bundle();
        args.putInt("uid", uid);
        args.putInt("pos", pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restores the uid and position saved by `newInstance`. A missing key reads as 0.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentUid = getArguments().getInt("uid");
            position = getArguments().getInt("pos");
        }
    }

    @Override
    protected int setLayout() {
        return R.layout.fragment_uploadfile;
    }

    @Override
    protected void initView() {
        rcv_data = getView().findViewById(R.id.rcv_data);
        tv_tips_no_data = getView().findViewById(R.id.tv_tips_no_data);
        llt_uploading = getView().findViewById(R.id.llt_uploading);
        tv_filetitle = getView().findViewById(R.id.tv_filetitle);
        tv_absoultePath = getView().findViewById(R.id.tv_absoultePath);
        tv_received = getView().findViewById(R.id.tv_received);
        tv_size = getView().findViewById(R.id.tv_size);
    }

    @Override
    protected void initData() {
        initAdapter();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, so files removed from disk while the fragment was
        // away are dropped from the store and from the list.
        getData();
        adapter.notifyDataSetChanged();
    }
    private int position = 0;
    private void initAdapter(){
        getData();
        RecyManager recyManager = new RecyManager();
        recyManager.setBaseVertical(getActivity(), rcv_data);
        recyManager.setItemDecoration(rcv_data, 0, 0, 0, 0);
        adapter = new BaseQuickAdapter<DUploadFile, BaseViewHolder>(R.layout.layout_uploadfile_item, datas) {
            @Override
            protected void convert(BaseViewHolder baseHolder, DUploadFile dUploadFile) {
                TextView tv_filetitle = baseHolder.getView(R.id.tv_filetitle);
                TextView tv_absoultePath = baseHolder.getView(R.id.tv_absoultePath);
                TextView tv_updatetime = baseHolder.getView(R.id.tv_updatetime);
                TextView tv_size = baseHolder.getView(R.id.tv_size);
                ImageView iv_filesuffix = baseHolder.getView(R.id.iv_filesuffix);
                String absoultePath = dUploadFile.getAbsoultePath();
                // Shows the path relative to the record's root path by cutting everything up to
                // the end of the first match. For example, "/storage/emulated/0/Upload/a.txt" with
                // root "/storage/emulated/0" shows "/Upload/a.txt". When the root is not found,
                // the full path is shown.
                int mountPathIndex = absoultePath.indexOf(dUploadFile.getRootPath());
                String showPath = absoultePath;
                if (mountPathIndex>-1) {
                    showPath = absoultePath.substring(mountPathIndex + dUploadFile.getRootPath().length());
                }

                tv_filetitle.setText(dUploadFile.getTitle());
                tv_absoultePath.setText(showPath);
                Calendar c = Calendar.getInstance();
                // `updateTime` is in seconds, so it is scaled to milliseconds for the `Calendar`
                // that `friendlyTime` formats.
                c.setTimeInMillis(dUploadFile.getUpdateTime()*1000L);
                tv_updatetime.setText(StringUtils.friendlyTime(c));
                tv_size.setText(FileUtil.formatFileSize(dUploadFile.getSize()));

                baseHolder.getView(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DeleteLabelDialog dialog = new DeleteLabelDialog(getContext(), getString(R.string.suredeletfile));
                        dialog.setOnClickListener(new DeleteLabelDialog.OnClickListener() {
                            @Override
                            public void delete() {
                                // Deletes the record and then removes the same object from
                                // `datas`, the adapter's list, before redrawing.
                                dUploadFile.delete();
                                datas.remove(dUploadFile);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void dismiss() {

                            }
                        });

                        dialog.show();
                    }
                });

                // 后缀图标
                String fileName = dUploadFile.getFileName();
                // The first suffix that matches picks the icon. `endsWith` is case-sensitive, so
                // "A.PDF" falls through to the default icon.
                if (fileName.endsWith(".apk")) {
                    iv_filesuffix.setImageResource(R.drawable.apk_document_24px);
                } else if (fileName.endsWith(".txt")) {
                    iv_filesuffix.setImageResource(R.drawable.text_snippet_24px);
                } else if (fileName.endsWith(".xml")) {
                    iv_filesuffix.setImageResource(R.drawable.file_xml_box);
                } else if (fileName.endsWith(".png")) {
                    iv_filesuffix.setImageResource(R.drawable.file_png_24px);
                } else if (fileName.endsWith(".jpg")) {
                    iv_filesuffix.setImageResource(R.drawable.file_jpg_box);
                } else if (fileName.endsWith(".gif")) {
                    iv_filesuffix.setImageResource(R.drawable.file_gif_box);
                } else if (fileName.endsWith(".doc") || fileName.endsWith(".docx")) {
                    iv_filesuffix.setImageResource(R.drawable.file_word_box);
                } else if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
                    iv_filesuffix.setImageResource(R.drawable.file_excel);
                } else if (fileName.endsWith(".zip")) {
                    iv_filesuffix.setImageResource(R.drawable.folder_zip_24px);
                } else if (fileName.endsWith(".mp3")) {
                    iv_filesuffix.setImageResource(R.drawable.file_music);
                } else if (fileName.endsWith(".mp4")) {
                    iv_filesuffix.setImageResource(R.drawable.video_box);
                } else if (fileName.endsWith(".pdf")) {
                    iv_filesuffix.setImageResource(R.drawable.file_pdf_box);
                } else if (fileName.endsWith(".ppt")) {
                    iv_filesuffix.setImageResource(R.drawable.file_powerpoint_box);
                } else {
                    iv_filesuffix.setImageResource(R.drawable.description_24px);
                }
            }
        };;
        rcv_data.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        int code = event.getCode();
        long curFragmentUid = event.getFragmentUid();
        int eventID = event.getEventID();
        int position = event.getPosition();

        // Only `FragmentTab_MY` events whose position and uid match this fragment are handled. Ids
        // 1000 and `UPLOAD_CHANGE` each reload the list. `UPLOAD_PROCESS` carries an
        // `UploadProcess` whose name and byte counts fill the progress strip.
        if (code == EventBusCode.EventCode.FragmentTab_MY) {
            // 更新
            if (position == this.position && curFragmentUid == fragmentUid) {
                if (eventID == 1000){
                    getData();
                    adapter.notifyDataSetChanged();
                }

                if (eventID == EventBusCode.EventID.UPLOAD_CHANGE){
                    getData();
                    adapter.notifyDataSetChanged();
                } else if (eventID == EventBusCode.EventID.UPLOAD_PROCESS) {
                    UploadProcess msg = (UploadProcess) event.getMsg();
                    String fname = msg.getFname();
                    int idx = 0;
                    if (fname!=null) {
                        idx = fname.lastIndexOf(".");
                    }
                    // This is the file name without its last extension:
                    // "report.pdf" gives "report", a name without a dot is kept whole, and null
                    // stays null.
                    String nameWithoutSuffix = fname==null?null:(idx > -1 ? fname.substring(0,idx) : fname);
                    long received = msg.getReceivced();
                    long contentLength = msg.getContentLong();
                    Log.d("receiveEvent", "receivced:" + received + ", contentLong:" + contentLength);
                    // The strip is shown on each progress event, showing the full name, the name
                    // without its extension, and the received and total sizes.
                    llt_uploading.setVisibility(View.VISIBLE);
                    tv_filetitle.setText(fname);
                    tv_absoultePath.setText(nameWithoutSuffix);
                    tv_received.setText("已接收:"+FileUtil.formatFileSize(received));
                    tv_size.setText("大小:"+FileUtil.formatFileSize(contentLength));

                    // The strip hides only when the received count equals the content length
                    // exactly. For example, 5,242,880 of 10,485,760 keeps it shown, and 10,485,760
                    // of 10,485,760 hides it.
                    if (received == contentLength) {
                        llt_uploading.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds `datas` from all records, ordered by `toList` with the key "getUploadTime#-1".
     */
    private void getData(){
        datas.clear();
        List<DUploadFile> all = DUploadFile.data().toList("getUploadTime#-1");
        for (int i=0;i<all.size();i++){
            DUploadFile df = all.get(i);
            if (df.isDeleted()) continue;
            File file = new File(df.getAbsoultePath());
            if (!file.exists()) {
                // A record whose file no longer exists is deleted from the store during the scan
                // rather than being shown.
                df.delete();
                continue;
            }

            // Looks the path up in the external media-store files collection. A record with no
            // media entry is left out of the list but is not deleted.
            FileEntity mediaEntity = FileModel.getIns().getMediaEntity(MediaStore.Files.getContentUri("external"), df.getAbsoultePath());
            if (mediaEntity!=null) {
                // copyToChild also copies the media-store id; the record keeps its own
                Long id = df.getId();
                FileModel.copyToChild(mediaEntity, df);
                df.setId(id);
                datas.add(df);
            }
        }

        // The empty tip shows only when no record survived the filtering.
        tv_tips_no_data.setVisibility(datas.isEmpty()?View.VISIBLE:View.GONE);
    }
}
