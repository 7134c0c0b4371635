package com.sybenex.network;

import java.io.File;

public interface IS3Wrapper
{
    void setKeys(String aBucket, String anAcessKey, String aSecretKey);

    /**
     * Returns true only when the transfer finished without a client error; aDestDir is passed on
     * as the local file the object is written to.
     */
    boolean downloadFile(String aFile, File aDestDir);

    /**
     * aFile is the object key in the bucket given to setKeys, and aSrcFile is the local file whose
     * contents are sent.
     */
    boolean uploadFile(String aFile, File aSrcFile);
}
