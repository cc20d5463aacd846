/*
 * Makes a still Bitmap from a GIF, read over HTTP from a URL or opened from the app's assets. Both
 * methods decode the stream with Movie, draw its current frame at the origin onto an ARGB_4444
 * bitmap of the movie's size, and return it. If anything fails before the bitmap is created, they
 * return null.
 */
package com.miretix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GifUtil {
    public static Bitmap loadGifFirstBmpByUrl(String url) {
        Bitmap bm = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        URL picurl;
        try {
            picurl = new URL(url);
            conn = (HttpURLConnection) picurl
                    .openConnection();
            is = conn.getInputStream();
            // When the data can't be decoded, Movie.decodeStream gives null and the width call
            // throws; the Throwable catch absorbs this, so null is returned.
            Movie movie = Movie.decodeStream(is);
            bm = Bitmap.createBitmap(movie.width(), movie.height(),
                    Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bm);
            movie.draw(canvas, 0, 0);
            canvas.save();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure (e.g. undecodable data) returns what was built so far
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bm;
    }

    public static Bitmap loadGifFirstBmpByAsset(Context context, String path) {
        Bitmap bm = null;
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(path);
            // Same decode and draw steps as the URL version.
            Movie movie = Movie.decodeStream(is);
            bm = Bitmap.createBitmap(movie.width(), movie.height(),
                    Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(bm);
            movie.draw(canvas, 0, 0);
            canvas.save();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // any other failure (e.g. undecodable data) returns what was built so far
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }
}
