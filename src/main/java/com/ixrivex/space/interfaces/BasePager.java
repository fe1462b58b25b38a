/*
 * Drives paged loading of a list shown in a RecyclerView with a SmartRefreshLayout footer. Adapter
 * and RecyclerView may be set in either order, and whichever setter runs second attaches the
 * adapter. A load-more swipe increments page and hands the new number to the caller, whose result
 * returns through setDataList. setDataList swaps the list, recomputes whether more pages remain
 * and refreshes the adapter. setEmptyList and resetPage need the adapter and refresh layout
 * already set.
 */
package com.ixrivex.space.interfaces;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class BasePager<T>{
    private Context context;
    /**
     * Pages are 1-based; resetPage returns here.
     */
    private int page = 1;
    private int limit = 20;

    public interface LoadedCallback{
        void success();
    }
    private RecyclerView rcv_data;
    private BaseQuickAdapter<T, BaseViewHolder> adapter;
    private SmartRefreshLayout refreshLayout;

    public interface OnLoadMoreCallback{
        void apply(int page);
    }

    private List<T> dataList;

    public interface BindPagerCacheOperator<T>{
        List<T> getPagerBindDataList();
        void UpdateDataByIdx(int idx,T data);
        void addData(T data);
        void delDataByIdx(int idx);
        T getDataByIdx(int idx);
        void setEmptyList();
        LoadedCallback getLoadedHandler();
    }
    private LoadedCallback loadedCallback;

    /**
     * Adopts the operator's list as the held list, and its loaded handler, which setDataList calls
     * on each delivery.
     */
    public void setBindDataList(BindPagerCacheOperator<T> opera) {
        this.dataList = opera.getPagerBindDataList();
        this.loadedCallback = opera.getLoadedHandler();
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public RecyclerView getRcv_data() {
        return rcv_data;
    }

    public void setRcv_data(RecyclerView rcv_data) {
        this.rcv_data = rcv_data;
        if(this.adapter!=null)this.rcv_data.setAdapter(this.adapter);
    }

    public BaseQuickAdapter<T, BaseViewHolder> getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseQuickAdapter<T, BaseViewHolder> adapter) {
        this.adapter = adapter;
        if(this.rcv_data!=null)this.rcv_data.setAdapter(adapter);
    }

    /**
     * Starts with an empty list so dataList is never null before binding.
     */
    public BasePager(Context context) {
        this.context = context;
        dataList = new ArrayList<T>();
    }

    public SmartRefreshLayout getRefreshLayout() {
        return refreshLayout;
    }

    public void setRefreshLayout(SmartRefreshLayout layout,BasePager.OnLoadMoreCallback callback) {
        this.refreshLayout = layout;
        this.refreshLayout.setEnableRefresh(false);
        this.refreshLayout.setRefreshFooter(new ClassicsFooter(context));
        this.refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Ends the footer's load-more state before the next page is requested; page is
                // incremented first, so the callback gets the page to fetch, e.g. 2 after the
                // first swipe.
                refreshLayout.finishLoadMore(1);
                page++;
                callback.apply(page);
            }
        });
    }

    public List<T> loadDatas() {
        return dataList;
    }

    /**
     * Clears the list in place, so a list obtained from setBindDataList or loadDatas is emptied
     * too, then turns off both refresh and load-more.
     */
    public void setEmptyList(){
        dataList.clear();
        this.adapter.setList(dataList);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
    }

    public void setDataList(int total,List<T> list){
        // Replaces the held list, so loadDatas returns this list afterwards.
        this.dataList = list;
        if(this.loadedCallback!=null){
            this.loadedCallback.success();
        }

        // Ceiling of total/limit: total 45 with limit 20 gives 2+1 = 3 pages, so load-more stays
        // on while page is 1 or 2; total 0 gives 0 pages. limit must be non-zero.
        int pageTotal = (total/limit) + ((total%limit)>0 ? 1 : 0 );
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(this.page<pageTotal);
        adapter.setList(list);
        adapter.notifyDataSetChanged();


    }

    public void resetPage(){
        this.page = 1;
        setEmptyList();
    }

}
