/*
 * Sends Messages through a Handler bound to the constructing thread's Looper back to one listener,
 * so code on any thread can post work that the listener runs on that thread. The send methods
 * differ only in which of what, obj, arg1 and arg2 they fill.
 */
package com.miretix.util;

import android.os.Handler;
import android.os.Message;

public class HandlerUtil {
    private Handler handler;
    private OnHandleMsgListener listener;

    public HandlerUtil(OnHandleMsgListener listener) {
        this.listener = listener;
        // The Handler constructor without a Looper binds to the current thread, so this object
        // must be created on a thread that has a Looper.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // With no listener the message is dropped; returning false still lets the
                // Handler's own handleMessage run afterwards.
                if(HandlerUtil.this.listener !=null)
                    HandlerUtil.this.listener.onHandlerMessage(msg,msg.what);
                return false;
            }
        });
    }

    public final void sendEmptyMessage(int wid){
        // obtainMessage reuses a pooled Message and sets this handler as its target.
        Message message = handler.obtainMessage();
        message.what = wid;
        handler.sendMessage(message);
    }

    public final void sendMessage(Object object, int wid){
        Message message = handler.obtainMessage();
        message.what = wid;
        message.obj = object;
        handler.sendMessage(message);
    }

    public final void sendMessageDelayed(long delayMillis,Object object, int wid, int arg1, int arg2){
        Message message = handler.obtainMessage();
        message.what = wid;
        message.obj = object;
        message.arg1 = arg1;
        message.arg2 = arg2;
        // The message is delivered no sooner than delayMillis from now.
        handler.sendMessageDelayed(message,delayMillis);
    }

    public final void sendMessage(Object object,int what,int arg1){
        Message message = handler.obtainMessage();
        message.what =what;
        message.obj = object;
        message.arg1 = arg1;
        handler.sendMessage(message);
    }

    public final void sendMessage(Object object,int wid,int arg1,int arg2){
        Message message = handler.obtainMessage();
        message.what = wid;
        message.obj = object;
        message.arg1 = arg1;
        message.arg2 = arg2;
        handler.sendMessage(message);
    }

    public interface OnHandleMsgListener{
        /** 该方法会在创建本类的线程中运行,其中可以获得消息携带的数据
         *@param msg 消息携带的信息
         *@param wid 消息的标记ID */
        void onHandlerMessage(Message msg,int wid);
    }
}
