package org.jetbrains.anko.internals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import kotlin.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Anko stand-in's intent helpers put each pair into the intent (or bundle) with its own type,
 * as the screens that read the extras expect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnkoInternalsTest {

    @SuppressWarnings("unchecked")
    @Test
    public void createIntentKeepsTheExtraTypes() {
        Pair<String, Object>[] params = new Pair[]{
                new Pair<>("path", "/tmp/video.mp4"),
                new Pair<>("count", 3),
                new Pair<>("from_kyc", true)};
        Intent intent = AnkoInternals.createIntent(RuntimeEnvironment.getApplication(), Activity.class, params);

        assertEquals(Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/tmp/video.mp4", intent.getStringExtra("path"));
        assertEquals(3, intent.getIntExtra("count", 0));
        assertTrue(intent.getBooleanExtra("from_kyc", false));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void bundleOfKeepsTheValueTypes() {
        Bundle bundle = AnkoInternals.bundleOf(new Pair[]{
                new Pair<>("is_buy", false),
                new Pair<>("amount", 12L)});
        assertEquals(false, bundle.getBoolean("is_buy", true));
        assertEquals(12L, bundle.getLong("amount"));
    }
}
