package com.sybenex.network;

import java.io.File;

public interface IS3Wrapper
{
    void setKeys(String aBucket, String anAccessKey, String aSecretKey);

    /**
     * Returns true only when the transfer finished without a client error; aDestFile is passed on
     * as the local file the object is written to.
     */
    boolean downloadFile(String aKey, File aDestFile);

    /**
     * aKey is the object key in the bucket given to setKeys, and aSrcFile is the local file whose
     * contents are sent.
     */
    boolean uploadFile(String aKey, File aSrcFile);
}
