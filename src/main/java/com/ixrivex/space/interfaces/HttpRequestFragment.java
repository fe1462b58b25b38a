/*
 * Builds a tabbed ViewPager from a tag list response: a fixed 全部 tab comes first, then one tab per
 * returned tag. Each tab is backed by a fragment of clazz, created and initialised by reflection.
 * onResponse assembles the fragments, titles and tab ids, installs the pager adapter, binds the
 * tab layout, selects the first tab and reports the tag ids through CallBack. tagIdName and
 * tagTextName are the JSON keys read from each item.
 */
package com.ixrivex.space.interfaces;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.ixrivex.space.activity.BaseFragment;
import com.ixrivex.space.adapter.MyPagerAdapter;
import com.ixrivex.space.config.AppConfig;
import com.ixrivex.space.util.ToastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequestFragment<T extends BaseFragment>{
    private FragmentActivity fragmentActivity;
    private ViewPager vp;
    private SlidingTabLayout tabLayout;
    private Class<T> clazz;
    private String tagIdName;
    private String tagTextName;
    private int fragmentUid;
    private int data_type;//内容数据类型
    public interface CallBack{
        void onTabFirst(int tagId, List<Integer> param);
    }
    private HttpRequestFragment.CallBack callback;
    private OnTabSelectListener onTabSelectListener;

    public HttpRequestFragment(FragmentActivity fragmentActivity,
                               int fragmentUid,
                               String tagIdName,
                               String tagTextName,
                               int data_type,
                               ViewPager vp,
                               SlidingTabLayout tabLayout,Class<T> clazz,
                               HttpRequestFragment.CallBack callBack,
                               OnTabSelectListener onTabSelectListener) {
        this.fragmentActivity = fragmentActivity;
        this.fragmentUid = fragmentUid;
        this.tagIdName = tagIdName;
        this.tagTextName = tagTextName;
        this.data_type = data_type;
        this.vp = vp;
        this.tabLayout = tabLayout;
        this.clazz = clazz;
        this.callback = callBack;
        this.onTabSelectListener = onTabSelectListener;
    }

    /**
     * clazz needs a usable no-arg constructor and a public init(int, int, String, int, int)
     * method, found also when inherited; any reflection failure is rethrown as a RuntimeException.
     */
    public T newInstance(int fromFragmentType,int tabIdx,String name,int tagId,int data_type){
        T instance = null;
        try {
            instance = clazz.newInstance();
            Method method = clazz.getMethod("init",int.class,int.class,String.class, int.class,int.class);
            method.invoke(instance,fromFragmentType,tabIdx,name,tagId,data_type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return instance;
    }
    public void onError(String error) {
        // The error text is not shown; a fixed network-failure message is used instead.
        ToastManager.showShortToast(this.fragmentActivity, "网络连接失败");
    }

    public void onResponse(int code, String msg, int count, JSONArray data, JSONObject cfg) {
        ArrayList fragments = new ArrayList();
        // Arrays are sized from data before the code is checked, so data must be non-null; when
        // code is not success only slot 0 is filled.
        String[] titles = new String[data.length()+1];
        Long[] tabIds = new Long[data.length()+1];

        // Tab ids are offset per data type: data_type 2 gives 2001000 for the 全部 tab, and tag id 7
        // then becomes 2001007 in tabIds.
        int allTabId = data_type*1000000 + 1000;//固定全部标签id
        List<Integer> tagIds = new ArrayList<Integer>();
        fragments.add(this.newInstance(fragmentUid,0,"全部",0,data_type));
        titles[0] = "全部";
        tabIds[0] = (long)(allTabId);
        if (code == AppConfig.SUCCESS) {
            for(int i = 0; i < data.length(); ++i) {
                JSONObject item = data.optJSONObject(i);
                // optInt and optString yield 0 and an empty string when the key is absent; each
                // element must be a JSON object or item is null.
                int tagId = item.optInt(this.tagIdName);
                String tagName = item.optString(this.tagTextName);
                tagIds.add(tagId);
                fragments.add(this.newInstance(fragmentUid,i+1,tagName, tagId,data_type));
                titles[i+1] = tagName;
                tabIds[i+1] = (long)(tagId+allTabId);
            }
        } else if(code != -5){
            ToastManager.showShortToast(this.fragmentActivity, msg);
            Log.d("ERROR","msg:="+msg);
        }
        MyPagerAdapter adapter = new MyPagerAdapter(this.fragmentActivity.getSupportFragmentManager(), fragments, titles,tabIds);
        this.vp.setAdapter(adapter);
        // The tab layout is bound only after the pager has its adapter, since its tabs are built
        // from that adapter.
        this.tabLayout.setViewPager(this.vp);
        this.tabLayout.setOnTabSelectListener(this.onTabSelectListener);
        this.vp.setCurrentItem(0);
        // tagIds holds only real tag ids, not the 全部 tab, and is empty when code is not success.
        this.callback.onTabFirst(0, tagIds);
    }

}
