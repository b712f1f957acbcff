package com.dalmeno.joincamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinCameraTest {

	@Test
	public void firstStartShowsTheIntroduction() {
		JoinCamera activity = Robolectric.buildActivity(JoinCamera.class).setup().get();
		assertEquals(activity.getString(R.string.showIntro), Host.dialogMessage());
		Host.draw(Host.demoView(activity));
		assertEquals("Introduction 1 / 7", ((TextView) activity.findViewById(R.id.textView_remark)).getText().toString());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(6, (int) Host.field(activity, "stage"));
	}
}
