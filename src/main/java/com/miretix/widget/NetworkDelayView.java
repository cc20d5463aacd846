/*
 * A TextView that starts a NetWorkUtil.Ping against a host and shows the average delay with two
 * decimals and "ms", colored by how large it is. Only the latest Ping is kept; stop or detaching
 * from the window unregisters it.
 */
package com.miretix.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.miretix.library.R;
import com.miretix.util.NetWorkUtil;

import java.text.DecimalFormat;
import java.util.Locale;

public class NetworkDelayView extends AppCompatTextView {
    private NetWorkUtil.Ping ping;
    public NetworkDelayView(Context context) {
        this(context,null);
    }

    public NetworkDelayView(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    /**
     * Example: 56.789 becomes "56.79ms" in green, 150 shows in orange, and 200 or more shows in
     * red.
     */
    private void setDelayNum(float delayNum){
        DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
        String p = decimalFormat.format(delayNum);//format 返回的是字符串
        super.setText(String.format(Locale.getDefault(),"%sms",p));
        if (delayNum<100){//优良
            setTextColor(ContextCompat.getColor(getContext(),R.color.dark_green));
        }else if (delayNum<200){//普通
            setTextColor(ContextCompat.getColor(getContext(),R.color.orange_yellow));
        }else {//较差
            setTextColor(ContextCompat.getColor(getContext(),R.color.red));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters when the view leaves the window even if stop was never called.
        if (ping != null)
            ping.unregister();
    }

    public void start(String host){
        stop();
        ping = new NetWorkUtil.Ping(host, new NetWorkUtil.Ping.OnPingListener() {
            @Override
            public void onPingData(float min, float avg, float max, float mdev) {
                // Only the average is shown; min, max and mdev are ignored.
                setDelayNum(avg);
            }
        });
        ping.register();
    }

    public void stop(){
        if (ping != null)
            ping.unregister();
    }
}
