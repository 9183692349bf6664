/*
 * Wraps another SharedPreferences so that what reaches storage is encoded. Reads go through
 * getString, which fetches the raw entry from the delegate and decodes it, and the typed getters
 * parse that text. Writes go through ObscuredEditor, which encodes every value, typed ones via
 * String.valueOf, and stores it with putString, so through this class the delegate receives only
 * strings and string sets. Encoding and decoding share one in-place XOR with the package-name
 * bytes, which undoes itself when applied twice.
 */
package com.gallavik.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences over another one. Every value is written as a string, its UTF-8 bytes XOR'd
 * with the app's package name and Base64-encoded, and restored when read.
 */
public class ObscuredSharedPreferences implements SharedPreferences {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SharedPreferences delegate;
    /**
     * Bytes of the package name, repeated cyclically over the data; the same key must be used to
     * read what was written.
     */
    private final byte[] key;

    public ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        this.key = context.getPackageName().getBytes(UTF8);
    }

    /**
     * Mutates and returns the array passed in; byte i is XOR'd with key[i % key.length], so with a
     * 12-byte key byte 12 uses key[0] again, and applying it twice restores the input.
     */
    private byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= key[i % key.length];
        return bytes;
    }

    private String encode(Object value) {
        // String.valueOf gives the text form, e.g. putInt(42) stores the encoding of "42" and
        // putBoolean(true) that of "true"; NO_WRAP keeps the Base64 on one line, and decode reads
        // it with the same flag.
        return Base64.encodeToString(xor(String.valueOf(value).getBytes(UTF8)), Base64.NO_WRAP);
    }

    private String decode(String stored) {
        // Null passes through, so a missing entry stays missing.
        return stored == null ? null : new String(xor(Base64.decode(stored, Base64.NO_WRAP)), UTF8);
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, ?> entry : delegate.getAll().entrySet())
            result.put(entry.getKey(), decode((String) entry.getValue()));
        return result;
    }

    @Override
    public String getString(String k, String defValue) {
        // Reads with a null default so that a missing key returns defValue as given, instead of
        // passing defValue through decode.
        String stored = delegate.getString(k, null);
        return stored == null ? defValue : decode(stored);
    }

    @Override
    public Set<String> getStringSet(String k, Set<String> defValues) {
        Set<String> stored = delegate.getStringSet(k, null);
        if (stored == null)
            return defValues;
        Set<String> result = new HashSet<>();
        for (String s : stored)
            result.add(decode(s));
        return result;
    }

    @Override
    public int getInt(String k, int defValue) {
        // Values are parsed from the decoded text, so a key written with putString("x", "abc")
        // makes getInt throw NumberFormatException rather than return defValue.
        String v = getString(k, null);
        return v == null ? defValue : Integer.parseInt(v);
    }

    @Override
    public long getLong(String k, long defValue) {
        String v = getString(k, null);
        return v == null ? defValue : Long.parseLong(v);
    }

    @Override
    public float getFloat(String k, float defValue) {
        String v = getString(k, null);
        return v == null ? defValue : Float.parseFloat(v);
    }

    @Override
    public boolean getBoolean(String k, boolean defValue) {
        String v = getString(k, null);
        // Boolean.parseBoolean is true only for "true" ignoring case; any other stored text,
        // including "1", reads as false.
        return v == null ? defValue : Boolean.parseBoolean(v);
    }

    @Override
    public boolean contains(String k) {
        // Keys are stored plainly, so presence can be checked on the delegate directly.
        return delegate.contains(k);
    }

    @Override
    public Editor edit() {
        // Each call wraps a fresh delegate editor; changes land only on its commit or apply.
        return new ObscuredEditor(delegate.edit());
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Listeners go to the delegate, so the preferences object handed to them is the delegate
        // and any value read from it is still encoded.
        delegate.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        delegate.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public class ObscuredEditor implements Editor {
        private final Editor editor;

        ObscuredEditor(Editor editor) {
            this.editor = editor;
        }

        @Override
        public Editor putString(String k, String value) {
            // A null value removes the key instead of storing an encoded "null", so a later
            // getString returns its default.
            if (value == null)
                editor.remove(k);
            else
                editor.putString(k, encode(value));
            return this;
        }

        @Override
        public Editor putStringSet(String k, Set<String> values) {
            if (values == null) {
                editor.remove(k);
            } else {
                // Each element is encoded on its own into a new set, leaving the caller's set
                // untouched.
                Set<String> encoded = new HashSet<>();
                for (String s : values)
                    encoded.add(encode(s));
                editor.putStringSet(k, encoded);
            }
            return this;
        }

        @Override
        public Editor putInt(String k, int value) {
            // Typed values are stored as encoded strings, which is why the getters parse text
            // rather than calling the delegate's typed getters.
            editor.putString(k, encode(value));
            return this;
        }

        @Override
        public Editor putLong(String k, long value) {
            editor.putString(k, encode(value));
            return this;
        }

        @Override
        public Editor putFloat(String k, float value) {
            editor.putString(k, encode(value));
            return this;
        }

        @Override
        public Editor putBoolean(String k, boolean value) {
            editor.putString(k, encode(value));
            return this;
        }

        @Override
        public Editor remove(String k) {
            editor.remove(k);
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
