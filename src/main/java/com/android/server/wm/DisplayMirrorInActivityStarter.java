/*
 * Decides, during an activity start, whether the mirror service takes the start over instead of
 * letting it proceed normally. The entry point wraps an inner routine and returns false on any
 * exception, so a failure never blocks the start. The inner routine branches on whether a task is
 * being reused. Without one, it only considers a home-launched non-system app whose package
 * already holds the top of the paired display. With one, it checks whether the task is the top
 * root task or is crossing between the default display and a differently sized mirror. Each check
 * reports to DisplayMirrorInternal, whose result decides interception and may save the request.
 */
package com.android.server.wm;

import static android.app.WindowConfiguration.WINDOWING_MODE_FULLSCREEN;
import static android.view.Display.DEFAULT_DISPLAY;

import android.content.pm.ApplicationInfo;

import com.android.server.display.DisplayMirrorInternal;

final class DisplayMirrorInActivityStarter
{
	/**
	 * Caller-supplied hooks for the mirror-size bookkeeping kept on tasks and for finding the
	 * mirror display.
	 */
	interface Callback
	{
		boolean isSameMirrorDisplaySize(Task task,int width,int height);
		void clearMirrorDisplayMark(Task task);
		DisplayContent getMirrorDisplayContent(RootWindowContainer r);
	}
	
	static boolean onInterceptStartActivityByMirror(ActivityRecord aInResumedRecord,
		ActivityRecord	sInResumedSourceRecord,ActivityTaskManagerService aInRootService,
		Task	sInResumedSourceRecordTask,TaskDisplayArea	mTargetTaskDisplayArea,
		ActivityStarter.Request	startRequest,Callback	aInCallback)
	{
		try
		{
			return onInterceptStartActivityByMirrorInner(aInResumedRecord,sInResumedSourceRecord,aInRootService,sInResumedSourceRecordTask
															,mTargetTaskDisplayArea,startRequest,aInCallback);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * A size and its rotated form both count as equal, so 1080x2400 matches a default display of
	 * 2400x1080. With no default display it reports a match, which rules out a size-mismatch
	 * redirect.
	 */
	private static boolean isSameSizeWhithDefaultDisplay(RootWindowContainer	aInRootWindowContainer,int w,int h)
	{
		final DisplayContent	thisDispContent=aInRootWindowContainer.getDefaultDisplay();
		if(thisDispContent==null)
		{
			return	true;
		}
		boolean	sameSize=(thisDispContent.mBaseDisplayWidth==w && thisDispContent.mBaseDisplayHeight==h);
		boolean	sameSizeR=(thisDispContent.mBaseDisplayWidth==h && thisDispContent.mBaseDisplayHeight==w);
		return sameSize||sameSizeR;
	}
	
	private static boolean onInterceptStartActivityByMirrorInner(ActivityRecord	aInResumedRecord,
		ActivityRecord	sInResumedSourceRecord,ActivityTaskManagerService aInRootService,
		Task	sInResumedSourceRecordTask,TaskDisplayArea	mTargetTaskDisplayArea,
		ActivityStarter.Request	startRequest,Callback	aInCallback)
	{
		if(!DisplayMirrorInternal.isEnable())	return	false;
		if(aInResumedRecord.isActivityTypeHome())
		{
			// The home start is reported with the source record's display, or -1 when there is no
			// source record.
			if(DisplayMirrorInternal.noteStartHome(sInResumedSourceRecord==null ? -1 : sInResumedSourceRecord.getDisplayId()))	return true;
		}
		// No task is being reused, so only a start from home of a non-system app is considered.
		if(sInResumedSourceRecordTask==null)
		{
			if(sInResumedSourceRecord!=null)
			{
				if(!sInResumedSourceRecord.isActivityTypeHome())	return	false;
				if(!isThirdPartyApp(aInResumedRecord))	return	false;
				//
				final	int	sourceDisplayID=sInResumedSourceRecord.getDisplayId();
				DisplayContent	defaultDisplayContent=null;
				// From display 0 the target is the mirror display from the callback, and from a
				// mirror display it is the default display. Any other source leaves it null, and
				// nothing is intercepted.
				if(sourceDisplayID==0)
				{
					defaultDisplayContent=aInCallback.getMirrorDisplayContent(aInRootService.mRootWindowContainer);
				}
				else
				{
					if(DisplayMirrorInternal.isDisplayMirror(sourceDisplayID))
					{
						defaultDisplayContent=aInRootService.mRootWindowContainer.getDefaultDisplay();
					}
				}
				if(defaultDisplayContent==null)	return	false;
				// A redirect is attempted only when the same package already owns the resumed top
				// activity on the paired display.
				if(isTopOfDisplaySamePkgWith(defaultDisplayContent,aInResumedRecord))
				{
					//0: not handled, 1: handled and the request is kept for the mirror
					final	int	enableRet=DisplayMirrorInternal.noteReusedFgTaskStart(aInResumedRecord.mActivityComponent,sourceDisplayID,defaultDisplayContent.getDisplayId());
					if(enableRet!=0)
					{
						if(1==enableRet)
						{
							DisplayMirrorInternal.saveLastRequestToMirror(startRequest);
						}
						return	true;
					}
				}
			}
		}
		else
		{
			// The source display starts as the target area's display (-1 if there is none). It is
			// overridden by the source record's display whenever a source record exists.
			final	DisplayContent	mTargetDisplayContent=mTargetTaskDisplayArea==null ? null : mTargetTaskDisplayArea.mDisplayContent;
			//
			int	sourceDisplayID=mTargetDisplayContent==null ? -1 : mTargetDisplayContent.getDisplayId();
			if(sInResumedSourceRecord!=null)	sourceDisplayID=sInResumedSourceRecord.getDisplayId();
			final	boolean	sourceInHomeOrRecents=(sInResumedSourceRecord!=null && (sInResumedSourceRecord.isActivityTypeHome() || sInResumedSourceRecord.isActivityTypeRecents()));
			//
			if(aInResumedRecord!=null && (sInResumedSourceRecord!=null ||
						mTargetDisplayContent!=null))
			{
				// A reused task already on top of its area, and not in windowing mode 5, is
				// reported as a foreground reuse with its own display as the destination.
				if(sInResumedSourceRecordTask.isTopRootTaskInDisplayArea() && sInResumedSourceRecordTask.getWindowingMode()!=5)
				{
					final	int	enableRet=DisplayMirrorInternal.noteReusedFgTaskStart(aInResumedRecord.mActivityComponent,sourceDisplayID,sInResumedSourceRecordTask.getDisplayId());
					if(enableRet!=0)
					{
						if(1==enableRet)
						{
							DisplayMirrorInternal.saveLastRequestToMirror(startRequest);
						}
						return	true;
					}
				}
				else
				{
					// The caller display comes from the source record or, without one, from the
					// target area. The receiver is the reused task's display.
					DisplayContent	perfectCaller=(sInResumedSourceRecord==null ? mTargetDisplayContent : sInResumedSourceRecord.getDisplayContent());
					DisplayContent	perfectReciver=(sInResumedSourceRecordTask.getDisplayContent());
					
					//moving between the default display and a mirror display whose size differs from it
					boolean	cdRet=(sourceDisplayID!=sInResumedSourceRecordTask.getDisplayId() && perfectCaller!=null &&
												perfectReciver!=null &&
													(	(sInResumedSourceRecordTask.getDisplayId()==DEFAULT_DISPLAY && DisplayMirrorInternal.isDisplayMirror(sourceDisplayID)) ? 
														!isSameSizeWhithDefaultDisplay(aInRootService.mRootWindowContainer,perfectCaller.mBaseDisplayWidth,perfectCaller.mBaseDisplayHeight)
													:
														(
															(sourceDisplayID==DEFAULT_DISPLAY && DisplayMirrorInternal.isDisplayMirror(sInResumedSourceRecordTask.getDisplayId())) ? 
															!isSameSizeWhithDefaultDisplay(aInRootService.mRootWindowContainer,perfectReciver.mBaseDisplayWidth,perfectReciver.mBaseDisplayHeight)
															:
															false
														)
													)
					);
					// cdRet above is true only for a move between the default display and a mirror
					// whose size differs from the default. For example, a task on display 0
					// started from a 1920x1080 mirror while the default is 2400x1080. Otherwise,
					// if the callback finds the task's mirror size differs from the caller's, the
					// task's mark is cleared and the start is still treated as a move.
					if((!cdRet) && !aInCallback.isSameMirrorDisplaySize(sInResumedSourceRecordTask,perfectCaller.mBaseDisplayWidth,perfectCaller.mBaseDisplayHeight))
					{
						aInCallback.clearMirrorDisplayMark(sInResumedSourceRecordTask);
						cdRet=true;
					}
					//this package is never redirected
					if("com.tencent.android.qqdownloader".equals(aInResumedRecord.packageName))
					{
						// This package always skips the background-reuse path, whatever the checks
						// above decided.
						cdRet=false;
					}
					if(cdRet)
					{
						// Background reuse is keyed by component and user. Its return codes are
						// read the same way as for foreground reuse.
						final	int	enableRet=DisplayMirrorInternal.noteReusedBgTaskStart(aInResumedRecord.mActivityComponent,aInResumedRecord.mUserId);
						if(enableRet!=0)
						{
							if(1==enableRet)
							{
								DisplayMirrorInternal.saveLastRequestToMirror(startRequest);
							}
							return	true;
						}
					}
				}
			}
			// A reused task that was not intercepted is reported with whether there is a source,
			// the source display, whether the source is home or recents, and the task's display.
			if(DisplayMirrorInternal.noteStartActivity(aInResumedRecord,sInResumedSourceRecord!=null,sourceDisplayID,sourceInHomeOrRecents,sInResumedSourceRecordTask.getDisplayId()))	return	true;
		}//:~if(sInResumedSourceRecordTask==null)
		// Both branches can reach this final generic report, which can still intercept.
		if(DisplayMirrorInternal.noteStartActivity(aInResumedRecord))	return	true;
		return	false;
	}
	
	/**
	 * Missing area, top fullscreen standard root task or resumed activity each give false.
	 */
	private static boolean isTopOfDisplaySamePkgWith(DisplayContent	aInDisplayContent,ActivityRecord	aInCheckRecord)
	{
		if(aInCheckRecord==null)	return	false;
		final	TaskDisplayArea	aInDisplayArea=aInDisplayContent.getDefaultTaskDisplayArea();
		if(aInDisplayArea==null)	return	false;
		final Task	topRootTask=aInDisplayArea.getTopRootTaskInWindowingMode(WINDOWING_MODE_FULLSCREEN);
		if(topRootTask==null || !topRootTask.isActivityTypeStandard())	return	false;
		final	ActivityRecord	currentTopRecord=topRootTask.getResumedActivity();
		if(currentTopRecord==null)	return	false;
		return	currentTopRecord.packageName.equals(aInCheckRecord.packageName);
	}
	
	/**
	 * An app is non-system here only if it has activity info with a package name, lacks both
	 * system flags, and matches none of the listed package prefixes.
	 */
	private static	boolean	isThirdPartyApp(ActivityRecord	aInRecord)
	{
		if(aInRecord.info!=null && aInRecord.info.packageName!=null)
		{
			if(aInRecord.info.applicationInfo!=null && (aInRecord.info.applicationInfo.flags&(ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP))!=0)	return	false;
			if(aInRecord.info.packageName.startsWith("cn.nubia.") ||
					aInRecord.info.packageName.startsWith("cn.zte.") ||
						aInRecord.info.packageName.startsWith("com.zte.")
			)	return	false;
			return	true;
		}
		return	false;
	}
}
