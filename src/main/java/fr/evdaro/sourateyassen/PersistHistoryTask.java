/*
 * Copies the model's history records under its lock, then writes them as XML to the model's
 * private history file, replacing its earlier contents. Each record becomes a historical-record
 * element holding the activity as a flattened component name, with its time and weight as decimal
 * strings; ReadHistoryTask parses these back.
 */
package fr.evdaro.sourateyassen;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the model's history records to its history file, oldest first.
 */
final class PersistHistoryTask implements Runnable {

	private final ActivityChooserModel model;

	PersistHistoryTask(ActivityChooserModel model) {
		this.model = model;
	}

	public final void run() {
		List records;
		synchronized (model.lock) {
			// The file is written from this copy, outside the lock, so records added during the
			// write are left out of this file.
			records = new ArrayList(model.historicalRecords);
		}
		try {
			FileOutputStream out = model.context.openFileOutput(model.historyFileName, Context.MODE_PRIVATE);
			try {
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(out, null);
				serializer.startDocument("UTF-8", true);
				serializer.startTag(null, "historical-records");
				for (int i = 0; i < records.size(); i++) {
					HistoricalRecord record = (HistoricalRecord) records.get(i);
					serializer.startTag(null, "historical-record");
					serializer.attribute(null, "activity", record.activity.flattenToString());
					serializer.attribute(null, "time", String.valueOf(record.time));
					serializer.attribute(null, "weight", String.valueOf(record.weight));
					serializer.endTag(null, "historical-record");
				}
				serializer.endTag(null, "historical-records");
				serializer.endDocument();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// The history is kept in memory only
		}
	}
}
