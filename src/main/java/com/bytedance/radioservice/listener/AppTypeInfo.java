/*
 * Describes an app's scene state as a package name, a scene code, an enter or exit status, a
 * window value, an optional action status and a list of scene items, plus a timestamp. A null
 * package name becomes an empty string. The scene list is copied into a read-only list, so later
 * edits to the caller's list do not reach the object. Equality and hashing cover every field
 * except the timestamp.
 */
package com.bytedance.radioservice.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class AppTypeInfo {
    /**
     * Scene codes for the scene field. The constructor stores any int without checking it against
     * these.
     */
    public static final int SCENE_COMMON = 0;
    public static final int SCENE_SHORT_VIDEO = 1;
    public static final int SCENE_LONG_VIDEO = 2;
    public static final int SCENE_LIVE_PLAY = 3;
    public static final int SCENE_LIVE_BROADCAST = 4;
    public static final int SCENE_GAMEPLAY = 5;
    public static final int SCENE_GAME_LOBBY = 6;
    public static final int SCENE_VIDEO_CALL = 7;
    public static final int SCENE_VOICE_CALL = 8;
    public static final int SCENE_MEETING = 9;
    public static final int SCENE_FILE_UPLOAD = 10;
    public static final int SCENE_FILE_DOWNLOAD = 11;
    public static final int SCENE_WEBPAGES = 12;

    /**
     * Values for enterStatus, kept as plain ints, so other values are stored unchanged.
     */
    public static final int STATUS_EXIT = 0;
    public static final int STATUS_ENTER = 1;

    /**
     * Marker for the windows field; the constructor enforces no range.
     */
    public static final int WINDOWS_UNKNOWN = -1;

    public final String packageName;
    public final int scene;
    public final int enterStatus;
    public final int windows;
    /**
     * Boxed so that null can mean no action status. Comparison uses Objects.equals, so two nulls
     * match.
     */
    public final Integer actionStatus;
    public final List<SceneItemInfo> sceneQueue;
    public final long timestampMillis;

    public AppTypeInfo(
            String packageName,
            int scene,
            int enterStatus,
            int windows,
            Integer actionStatus,
            List<SceneItemInfo> sceneQueue,
            long timestampMillis) {
        this.packageName = packageName == null ? "" : packageName;
        this.scene = scene;
        this.enterStatus = enterStatus;
        this.windows = windows;
        this.actionStatus = actionStatus;
        // Copying before wrapping keeps later changes to the caller's list out of this object. A
        // null list becomes an empty list, so readers never need a null check.
        this.sceneQueue = sceneQueue == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(sceneQueue));
        this.timestampMillis = timestampMillis;
    }

    /**
     * Equality skips timestampMillis, so the same scene reported at two times compares equal.
     * sceneQueue is compared element by element through SceneItemInfo.equals, and a null argument
     * fails the instanceof test.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppTypeInfo)) return false;
        AppTypeInfo other = (AppTypeInfo) o;
        return scene == other.scene
                && enterStatus == other.enterStatus
                && windows == other.windows
                && Objects.equals(actionStatus, other.actionStatus)
                && Objects.equals(packageName, other.packageName)
                && Objects.equals(sceneQueue, other.sceneQueue);
    }

    /**
     * Leaves out timestampMillis to match equals, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(packageName, scene, enterStatus, windows, actionStatus, sceneQueue);
    }

    /**
     * Unlike equals, this shows the timestamp.
     */
    @Override
    public String toString() {
        return "AppTypeInfo{"
                + "packageName='" + packageName + '\''
                + ", scene=" + scene
                + ", enterStatus=" + enterStatus
                + ", windows=" + windows
                + ", actionStatus=" + actionStatus
                + ", sceneQueue=" + sceneQueue
                + ", timestampMillis=" + timestampMillis
                + '}';
    }

    /**
     * One entry of sceneQueue, with the outer fields minus the timestamp and the same
     * null-to-empty rule for the package name.
     */
    public static final class SceneItemInfo {
        public final String packageName;
        public final int scene;
        public final int enterStatus;
        public final int windows;
        public final Integer actionStatus;

        public SceneItemInfo(
                String packageName,
                int scene,
                int enterStatus,
                int windows,
                Integer actionStatus) {
            this.packageName = packageName == null ? "" : packageName;
            this.scene = scene;
            this.enterStatus = enterStatus;
            this.windows = windows;
            this.actionStatus = actionStatus;
        }

        /**
         * Compares all five fields by value, which lets the outer equals compare scene lists by
         * content.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SceneItemInfo)) return false;
            SceneItemInfo other = (SceneItemInfo) o;
            return scene == other.scene
                    && enterStatus == other.enterStatus
                    && windows == other.windows
                    && Objects.equals(actionStatus, other.actionStatus)
                    && Objects.equals(packageName, other.packageName);
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, so items work as set elements or
            // map keys.
            return Objects.hash(packageName, scene, enterStatus, windows, actionStatus);
        }

        @Override
        public String toString() {
            return "SceneItemInfo{"
                    + "packageName='" + packageName + '\''
                    + ", scene=" + scene
                    + ", enterStatus=" + enterStatus
                    + ", windows=" + windows
                    + ", actionStatus=" + actionStatus
                    + '}';
        }
    }
}
