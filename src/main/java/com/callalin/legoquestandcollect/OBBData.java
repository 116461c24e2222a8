package com.callalin.legoquestandcollect;

public class OBBData {
    /**
     *
     * {@link #xAPKS} is divided into an array of {@link XAPKFile} which
     * each uniquely identify an Expansion file by a) whether it's a main or patch
     * file, b) the file's version, and c) the size of the file (for download
     * verification). These correspond to the Market Server Expansion files
     * that are part of your app.
     * 
     */
    public static class XAPKFile {
        public final boolean mIsMain;
        public final String  mFileVersion;
        public final long    mFileSize;
        
        XAPKFile( boolean isMain, String fileVersion, long fileSize) {
            mIsMain       = isMain;
            mFileVersion 	= fileVersion;
            mFileSize     = fileSize;
        }
    }
    
    /**
     * One main expansion file, version "27", 59123934 bytes (about 56 MB), the size checked after
     * download.
     */
    public static final XAPKFile[] 	                 xAPKS	                 = {
                new XAPKFile (true, "27", 59123934L),
    };
}
