/*
 * Holds one string, reportbugfile, read and written through its getter and setter.
 */
package com.ixrivex.space.util;

public class UpdateFileDataError {
    String reportbugfile;

    public String getReportbugfile() {
        return reportbugfile;
    }

    public void setReportbugfile(String reportbugfile) {
        this.reportbugfile = reportbugfile;
    }
}
