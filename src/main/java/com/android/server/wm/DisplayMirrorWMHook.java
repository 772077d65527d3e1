/*
 * Pairs a window-manager window with a mirror client binder so the mirror service can keep a
 * per-window handle, send commands to the window's client, and match it by binder or by host
 * identity.
 */
package com.android.server.wm;

import android.os.IBinder;
import android.view.IDisplayMirrorWindow;

public class DisplayMirrorWMHook
{
	public static class	WindowState
	{
		com.android.server.wm.WindowState	mHost=null;
		private	IDisplayMirrorWindow	mMirrorClient=null;
		
		public WindowState(Object host)
		{
			this.mHost=(com.android.server.wm.WindowState)host;
		}
	
		public void release()
		{
			mHost=null;
			mMirrorClient=null;
		}
		
		/**
		 * Switching the host also clears the mirror client, so it must be set again for the new
		 * window.
		 */
		public void setHost(Object host)
		{
			mHost=(com.android.server.wm.WindowState)host;
			mMirrorClient=null;
		}
		
		public void setMirrorClient(IDisplayMirrorWindow aInMirrorClient)
		{
			mMirrorClient=aInMirrorClient;
		}
		
		public IDisplayMirrorWindow	getMirrorClient()
		{
			return	mMirrorClient;
		}
		
		/**
		 * Prints the trace and returns false if the client call throws, including after release
		 * has nulled the host.
		 */
		public	boolean	executeCommand(String aInCommand,String	aInParameters)
		{
			try
			{
				mHost.mClient.executeCommand(aInCommand,aInParameters,null);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return	false;
			}
			return	true;
		}
		
		public	boolean	isClientSame(IBinder	aInAndroidBinder)
		{
			return	mHost.mClient.asBinder()==aInAndroidBinder;
		}
		
		/**
		 * Compares against the wrapped window by identity, so the object matches its host window
		 * and not another wrapper.
		 */
		@Override
		public boolean equals(Object aInObj)
		{
			return mHost==aInObj;
		}
		
		@Override
		public String toString()
		{
			return	mHost.toString();
		}
	}
}
