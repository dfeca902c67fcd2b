// Stand-in for the PDF plugin app's viewer (package com.zalratec.areader.plugin.pdf), which
// PdfContainerActivity embeds. It renders no PDF: it shows the path of the file it was asked to open.
package com.zalratec.areader.plugin.pdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class OpenFileActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		Uri data = getIntent().getData();
		view.setText(data == null ? "" : data.getPath());
		setContentView(view);
	}
}
