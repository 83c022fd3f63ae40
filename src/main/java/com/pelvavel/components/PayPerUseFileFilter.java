/*
 * File filter of the usage database download: usage database files, and folders to browse into.
 */
package com.pelvavel.components;

import com.pelvavel.ApplicationResourcesBundle;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PayPerUseFileFilter extends FileFilter {

    @Override
    public boolean accept(File pathname) {
        return pathname.getName().toLowerCase().endsWith(".db") || pathname.isDirectory();
    }

    @Override
    public String getDescription() {
        return ApplicationResourcesBundle.getText("filter.payPerUse.desc");
    }
}
