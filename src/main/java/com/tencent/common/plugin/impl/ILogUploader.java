package com.tencent.common.plugin.impl;

import java.io.File;
import java.util.ArrayList;

/** Uploads files for inspection; the program registers one as QBPluginServiceImpl.logUploader. */
public interface ILogUploader {
    void uploadLogManully(ArrayList<File> files);
}
