package com.selnolix.remotecontrol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FrameBufferReceiver extends Thread
{
    private static final String     TAG = "FrameBufferReceiver";
        
    private boolean                 mIsStopped = false;
    private ServerSocket            mSrvSock = null;
    private Socket                  mSock = null;
    
    public FrameBufferReceiver() throws IOException
    {
        mSrvSock = new ServerSocket(0);
    }
    
    public void stopFrameBufferPolling()
    {
        try {
            if (mSrvSock != null) {
                mSrvSock.close();
            }
            
            if (mSock != null) {
                mSock.close();
            }
            
            mIsStopped = true;
        } 
        
        catch (Exception e) { }
    }
    
    public int getPort()
    {
        return (mSrvSock != null ? mSrvSock.getLocalPort() : -1);
    }
    
    public void run()
    {
        try 
        {
            mSock = mSrvSock.accept();
            DataInputStream sockDis = new DataInputStream(mSock.getInputStream());
            
            if (RemoteControlUtils.sDebug) {
                Log.d(TAG, "mFrameBufRxThread: connection established.");
            }
            
            while (!mIsStopped)
            {
                final long frameBufLen = sockDis.readLong();
                if (RemoteControlUtils.sDebug) {
                    Log.d(TAG, "FrameBufRxThread: Frame buffer length: " + frameBufLen);
                }
                
                final byte[] rgb565Buf = new byte[(int)frameBufLen];
                sockDis.readFully(rgb565Buf);
                int bytesRead = rgb565Buf.length;
                if (RemoteControlUtils.sDebug) {
                    Log.d(TAG, "FrameBufRxThread: Read " + bytesRead + " bytes");
                }
                
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run()
                    {
                        try
                        {   
                            Bitmap frameBufBmp = BitmapFactory.decodeByteArray(rgb565Buf, 0, (int)frameBufLen);
                            
                            if (frameBufBmp == null) 
                            {
                                if (RemoteControlUtils.sDebug) {
                                    Log.d(TAG, "Unable to decode frame buffer.");
                                }
                            }
                            
                            else {
                                new BitmapDrawable(BitmapFactory.decodeByteArray(rgb565Buf, 0, (int)frameBufLen));        
                            }
                        } 
                        
                        catch (Exception e) { 
                            if (RemoteControlUtils.sDebug) {
                                Log.d(TAG, "mFrameBufRxThread: Exception! " + e);
                            }
                        }
                    }
                });
            }
        } 
        
        catch (Exception e) { 
            if (RemoteControlUtils.sDebug) {
                Log.d(TAG, "mFrameBufRxThread: Exception! " + e);
            }
        }
    }
}
