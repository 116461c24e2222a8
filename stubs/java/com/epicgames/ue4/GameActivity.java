package com.epicgames.ue4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.npaccount.NPAForUnreal;

/**
 * Stand-in for the game engine's main activity (the engine is not rebuilt here). It loads the
 * engine stand-in's native library (stubs/native/engine.c), which defines NPAForUnreal.onResult
 * and hands every result to onEngineResult, where the start example and the tests read them.
 */
public class GameActivity extends Activity {

    /** One result as the engine received it. */
    public static class EngineResult {
        public final int requestTag;
        public final int errorCode;
        public final String json;

        EngineResult(int requestTag, int errorCode, String json) {
            this.requestTag = requestTag;
            this.errorCode = errorCode;
            this.json = json;
        }

        @Override
        public String toString() {
            return "requestTag=" + requestTag + " errorCode=" + errorCode + " json=" + json;
        }
    }

    public static final List<EngineResult> results = new ArrayList<EngineResult>();

    static {
        // A native library binds to one class loader, so each loader (each Robolectric sandbox)
        // loads its own copy.
        try {
            File lib = new File(System.getProperty("engine.lib.dir", "target/native"), "libengine.so");
            File copy = File.createTempFile("engine", ".so");
            copy.deleteOnExit();
            Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
        } catch (Exception e) {
            throw new UnsatisfiedLinkError(e.toString());
        }
    }

    /** Called by the native library for every NPAForUnreal.onResult. */
    static void onEngineResult(int requestTag, int errorCode, String json) {
        synchronized (results) {
            results.add(new EngineResult(requestTag, errorCode, json));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NPAForUnreal.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NPAForUnreal.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NPAForUnreal.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
