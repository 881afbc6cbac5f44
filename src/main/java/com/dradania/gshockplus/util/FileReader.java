/*
 * Reads text line by line from an app asset or a file, wrapping the opened stream in a
 * BufferedReader that decodes with the platform default charset. The two static factories open the
 * stream and throw IOException if that fails. The caller then reads with readLine and must call
 * close.
 */
package com.dradania.gshockplus.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ファイルからの読み出しを行う
 *
 */
public class FileReader {
    private BufferedReader mBufferedReader = null;

    /**
     * コンストラクタ
     *
     * @param aBufferedReader
     */
    private FileReader(final BufferedReader aBufferedReader) {
        mBufferedReader = aBufferedReader;
    }

    /**
     * @see java.io.BufferedReader#readLine()
     */
    public String readLine() throws IOException {
        // After close the reader is null, so readLine returns null, just as at end of stream.
        return (null == mBufferedReader) ? null : mBufferedReader.readLine();
    }

    /**
     * ストリームを閉じる。
     */
    public void close() {
        if (null != mBufferedReader) {
            // A failure while closing is ignored and leaves the reader set, so a later close tries
            // again.
            try {
                mBufferedReader.close();
                mBufferedReader = null;
            } catch (IOException e) {
            }
        }
    }

    public static FileReader createFromAssets(final Context aContext, final String aFilePath) throws IOException {
        final AssetManager assetManager = aContext.getAssets();
        final InputStream is = assetManager.open(aFilePath);
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));

        return new FileReader(br);
    }

    public static FileReader createFromFile(final File aFile) throws IOException {
        final InputStream is = new FileInputStream(aFile);
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));

        return new FileReader(br);
    }
}
