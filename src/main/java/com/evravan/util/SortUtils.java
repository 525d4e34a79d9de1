/*
 * Comparators for sorting friend lists, resolved activities, integers and files. Each returns only
 * -1, 0 or 1, and normalizes String.compareTo results to those values. The friend comparators
 * order by kind or by state, using global state and view state constants from ViewStatesWrapper.
 * String comparisons are case-sensitive and use code units, so "Zed" sorts before "amy".
 */
package com.evravan.util;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.selnolix.provider.structs.ComigoFriend;
import com.selnolix.provider.structs.Friend;
import com.selnolix.provider.structs.SocialFriend;
import com.evravan.provider.wrapper.ViewStatesWrapper;

import java.io.File;
import java.util.Comparator;

public class SortUtils {

    /**
     * Only splits SocialFriend instances from all other objects; two objects of the same kind
     * compare equal, so a stable sort keeps their earlier order inside each group.
     */
    public static class SortFriendsSocialFirst implements Comparator<Object> {
        @Override
        public int compare(Object object1, Object object2) {
            int retValue = 0;
            boolean isObject1SocialFriend = object1 instanceof SocialFriend;
            boolean isObject2SocialFriend = object2 instanceof SocialFriend;

            //social first
            if (isObject1SocialFriend && !isObject2SocialFriend) {
                retValue = -1;
            } else if (!isObject1SocialFriend && isObject2SocialFriend) {
                retValue = 1;
            }

            return retValue;
        }
    }

    /**
     * Order of keys: online first, then not busy, then not idle (a Friend that is not a
     * ComigoFriend has no view state and counts as idle), then named before unnamed, then by name.
     */
    public static class SortFriendsByState implements Comparator<Friend> {

        @Override
        public int compare(Friend object1, Friend object2) {

            //offline should be last
            int retValue = 0;
            
            // Both friends must be non-null, since globalState is read without a check.
            int object1State = object1.globalState;
            int object2State = object2.globalState;

            boolean isObject1Online = ViewStatesWrapper.isOnline(object1State);
            boolean isObject2Online = ViewStatesWrapper.isOnline(object2State);

            //online first
            if (isObject1Online && !isObject2Online) {
                retValue = -1;
            } else if (!isObject1Online && isObject2Online) {
                retValue = 1;
            } else {
                // global state 2 is busy
                boolean isObject1Busy = (ViewStatesWrapper.GLOBAL_STATE_BUSY == object1State);
                boolean isObject2Busy = (ViewStatesWrapper.GLOBAL_STATE_BUSY == object2State);

                //busy last
                if (!isObject1Busy && isObject2Busy) {
                    retValue = -1;
                } else if (isObject1Busy && !isObject2Busy) {
                    retValue = 1;
                } else {
                    // view state 1 is idle; a Friend that is not a ComigoFriend has no view state
                    // and counts as idle.
                    boolean isObject1Idle = !(object1 instanceof ComigoFriend)
                            || ((ComigoFriend) object1).viewState == ViewStatesWrapper.WATCHING_STATE_DEFAULT;
                    boolean isObject2Idle = !(object2 instanceof ComigoFriend)
                            || ((ComigoFriend) object2).viewState == ViewStatesWrapper.WATCHING_STATE_DEFAULT;

                    //idle last
                    if (!isObject1Idle && isObject2Idle) {
                        // Returns at once, because a difference in idleness decides the order
                        // before names are looked at.
                        return -1;
                    }
                    if (isObject1Idle && !isObject2Idle) {
                        return 1;
                    }

                    //no name last
                    boolean isObject1NoName = TextUtils.isEmpty(object1.name);
                    boolean isObject2NoName = TextUtils.isEmpty(object2.name);

                    // An empty or null name sorts after any named friend, and two unnamed friends
                    // tie.
                    if (isObject1NoName && !isObject2NoName) {
                        retValue = 1;
                    } else if (!isObject1NoName && isObject2NoName) {
                        retValue = -1;
                    } else if (isObject1NoName && isObject2NoName) {
                        retValue = 0;
                    } else {
                        //alphabetically
                        retValue = object1.name.compareTo(object2.name);
                        if (retValue < 0) {
                            retValue = -1;
                        } else if (retValue > 0) {
                            retValue = 1;
                        } else {
                            retValue = 0;
                        }
                    }
                }
            }
            return retValue;
        }
    }

    /**
     * Sorts activities by their label as loaded through the given PackageManager. Labels are
     * loaded again on every comparison, so sorting n items loads about 2·n·log n labels.
     */
    public static class ResolveInfoSort implements Comparator<ResolveInfo> {
        private PackageManager pm = null;

        public ResolveInfoSort(PackageManager pm) {
            this.pm = pm;
        }

        @Override
        public int compare(ResolveInfo object1, ResolveInfo object2) {
            String str1 = object1.loadLabel(pm).toString();
            String str2 = object2.loadLabel(pm).toString();

            int ret = 0;
            ret = str1.compareTo(str2);
            if (ret < 0) {
                ret = -1;
            } else if (ret > 0) {
                ret = 1;
            } else {
                ret = 0;
            }

            return ret;
        }
    }

    /**
     * Uses explicit comparisons rather than subtraction, so extreme values such as
     * Integer.MIN_VALUE against 1 still order correctly; [3, 10, 7] sorts to [10, 7, 3]. Null
     * elements fail on unboxing.
     */
    public static class DescendingSort implements Comparator<Integer> {
        @Override
        public int compare(Integer object1, Integer object2) {
            // Descending order
            int ret;
            if (object1 > object2) {
                ret = -1;
            } else if (object1 < object2) {
                ret = 1;
            } else {
                ret = 0;
            }
            return ret;
        }
    }

    /**
     * Orders by the full path string, so "/a/B" comes before "/a/a" and a directory's path
     * precedes the paths inside it.
     */
    public static class FilesSort implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            String s1 = f1.getPath();
            String s2 = f2.getPath();
            return (s1.compareTo(s2) < 0 ? -1
                                         : (s1.compareTo(s2) > 0) ? 1
                                                                  : 0);

        }
    }
}
