/*
 * Creates Fragment instances by class with optional arguments. newBuilder starts a
 * FragmentBuilder, putInt, putLong and putString fill its Bundle, and build() instantiates the
 * class.
 */
package com.ss.union.login.sdk.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class LoginRouteBuilder {
    static public FragmentBuilder newBuilder(Class<? extends Fragment> clazz) {
        return new FragmentBuilder(clazz);
    }

    public static class FragmentBuilder {
        private Class<? extends Fragment> clazz;
        private Bundle data;

        private FragmentBuilder(Class<? extends Fragment> clazz) {
            this.clazz = clazz;
            this.data = new Bundle();
        }

        /**
         * Uses the class's no-argument constructor; any failure is printed and yields null, so
         * callers must check the return. Arguments are set only when at least one value was put.
         */
        public Fragment build() {
            Fragment fragment = null;
            try {
                fragment = clazz.newInstance();
                if (!this.data.isEmpty()) {
                    fragment.setArguments(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                fragment = null;
            }
            return fragment;
        }

        public FragmentBuilder putInt(String key, int value) {
            data.putInt(key, value);
            return this;
        }

        public FragmentBuilder putLong(String key, long value) {
            data.putLong(key, value);
            return this;
        }

        public FragmentBuilder putString(String key, String value) {
            data.putString(key, value);
            return this;
        }
    }
}
