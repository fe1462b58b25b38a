/*
 * Plain holder for one category's sort rule, layout style, hidden-file switch and a list of
 * integer sort options, stored inside DSortConfig. Its setters do not call modify().
 */
package com.ixrivex.space.data.table.data;

import java.util.List;

/**
 * 文件分类和显示样式配置
 */

public class SortOrderConfig {

    private int sortBy; // 文件内容或者排序规则
    private String layoutStyle; // 文件显示风格
    private int showHiddenFiles;  // 是否显示隐藏文件
    /**
     * Null until set; the getter returns the list itself, so callers changing it change this
     * config.
     */
    private List<Integer> sortOrderConfigs;


    public int getSortBy() {
        return sortBy;
    }
    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    public List<Integer> getSortOrderConfigs() {
        return sortOrderConfigs;
    }
    public void setSortOrderConfigs(List<Integer> sortOrderConfigs) {
        this.sortOrderConfigs = sortOrderConfigs;
    }

    public String getLayoutStyle() {
        return layoutStyle;
    }
    public void setLayoutStyle(String layoutStyle) {
        this.layoutStyle = layoutStyle;
    }

    public int getShowHiddenFiles() {
        return showHiddenFiles;
    }
    public void setShowHiddenFiles(int showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }
}
