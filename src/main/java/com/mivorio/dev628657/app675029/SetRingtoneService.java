package com.mivorio.dev628657.app675029;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled by the set-as-sound work (issue 6).
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
