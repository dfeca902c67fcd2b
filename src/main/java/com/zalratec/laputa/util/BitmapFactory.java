/*
 * Wraps the platform bitmap decoder so that file, resource, stream and file-descriptor decodes run
 * with a 16 KB temporary buffer. prepareBuffer makes sure an Options object and its inTempStorage
 * exist before decoding. releaseBuffer detaches that buffer afterward and hands it to
 * MemoryManager.release. Byte-array decoding skips both steps and calls the platform directly, and
 * the private constructor keeps the class static-only.
 */
package com.zalratec.laputa.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.android.MemoryManager;

import java.io.FileDescriptor;
import java.io.InputStream;

/**
 *  提升图片加载效率辅助类
 */
public final class BitmapFactory{
    private static final int BUFFER_SIZE = 16 * 1024;

    public static Bitmap decodeFile(String pathName, android.graphics.BitmapFactory.Options opts){
        // The returned Options replaces the argument, so a caller's null is swapped for a fresh
        // object and the decoder always gets a buffer.
        opts = prepareBuffer(opts);
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(pathName, opts);
        // Runs after decoding and also strips a buffer the caller placed in inTempStorage, so the
        // caller's Options comes back without it.
        releaseBuffer(opts);
        return bitmap;
    }

    public static Bitmap decodeFile(String pathName){
        return decodeFile(pathName, null);
    }

    public static Bitmap decodeResource(Resources res, int id, android.graphics.BitmapFactory.Options opts){
        opts = prepareBuffer(opts);
        Bitmap bitmap = android.graphics.BitmapFactory.decodeResource(res, id, opts);
        releaseBuffer(opts);
        return bitmap;
    }

    public static Bitmap decodeResource(Resources res, int id){
        return decodeResource(res, id, null);
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length, android.graphics.BitmapFactory.Options opts){
        // No temporary buffer is prepared here; opts is passed as given, null included.
        return android.graphics.BitmapFactory.decodeByteArray(data, offset, length, opts);
    }

    public static Bitmap decodeByteArray(byte[] data, int offset, int length){
        return decodeByteArray(data, offset, length, null);
    }

    public static Bitmap decodeStream(InputStream is, Rect outPadding, android.graphics.BitmapFactory.Options opts){
        opts = prepareBuffer(opts);
        Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(is, outPadding, opts);
        releaseBuffer(opts);
        return bitmap;
    }

    public static Bitmap decodeStream(InputStream is){
        return decodeStream(is, null, null);
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, android.graphics.BitmapFactory.Options opts){
        opts = prepareBuffer(opts);
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
        releaseBuffer(opts);
        return bitmap;
    }

    public static Bitmap decodeFileDescriptor(FileDescriptor fd){
        return decodeFileDescriptor(fd, null, null);
    }

    private static android.graphics.BitmapFactory.Options prepareBuffer(android.graphics.BitmapFactory.Options opts){
        if (opts == null){
            opts = new android.graphics.BitmapFactory.Options();
        }
        // A buffer the caller already supplied is kept rather than replaced.
        if (opts.inTempStorage == null){
            opts.inTempStorage = new byte[BUFFER_SIZE];
        }
        return opts;
    }

    private static void releaseBuffer(android.graphics.BitmapFactory.Options opts){
        if ((opts != null) && (opts.inTempStorage != null)){
            byte[] storage = opts.inTempStorage;
            // The field is cleared before the array is handed off, so the Options no longer points
            // at released storage.
            opts.inTempStorage = null;
            MemoryManager.release(storage);
        }
    }

    private BitmapFactory() { }
}
