package fr.evdaro.sourateyassen;

import android.content.ComponentName;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the model's history file, written by PersistHistoryTask, and puts its records before the
 * ones chosen since, on the model's handler. A missing or unreadable file leaves the history as it
 * is.
 */
final class ReadHistoryTask implements Runnable {

	private final ActivityChooserModel model;

	ReadHistoryTask(ActivityChooserModel model) {
		this.model = model;
	}

	public final void run() {
		final List records = new ArrayList();
		try {
			FileInputStream in = model.context.openFileInput(model.historyFileName);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				// Only historical-record start tags are read; other tags, the root included, are
				// skipped.
				for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
					if (type == XmlPullParser.START_TAG && "historical-record".equals(parser.getName())) {
						records.add(new HistoricalRecord(
								ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
								Long.parseLong(parser.getAttributeValue(null, "time")),
								Float.parseFloat(parser.getAttributeValue(null, "weight"))));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure, even in a single record, drops every record read so far.
			return;
		}
		// The records are merged on the handler's thread, under the same lock that
		// PersistHistoryTask takes.
		model.handler.post(new Runnable() {
			public void run() {
				synchronized (model.lock) {
					// Put at the front, since the file's records are older than any choice made
					// since start-up.
					model.historicalRecords.addAll(0, records);
					ActivityChooserModel.markHistoryChanged(model);
					model.trimHistory();
					model.sortActivities();
				}
			}
		});
	}
}
