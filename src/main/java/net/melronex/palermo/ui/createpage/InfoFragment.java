package net.melronex.palermo.ui.createpage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import net.melronex.palermo.R;

public class InfoFragment extends Fragment {

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_info, container, false);

		TextView tv = (TextView) view.findViewById(R.id.menu_info_text);
		WebView wv = (WebView) view.findViewById(R.id.menu_info_webview);
		// The resource text is rendered in a WebView for justified alignment. A newline followed
		// by a space becomes a break plus &nbsp;, to keep indentation. That replacement must run
		// before bare newlines become <br />.
		String data = "<html><head><style type=\"text/css\"></style></head><body style=\"background-color : rgba(255, 255, 255, 0); margin : 0; text-align : justify; color : #ffffff; font-family: sans-serif-light, 'Roboto Light', sans-serif; \">" +
				tv.getText().toString().replaceAll("\n ", "<br />&nbsp;").replaceAll("&nbsp; ", "&nbsp;&nbsp;").replaceAll("\n", "<br />") +
				"</body></html>";
		wv.getSettings().setDefaultFontSize(14);
		// With the asset base URL, relative references in the markup resolve to the app's assets.
		wv.loadDataWithBaseURL("file:///android_asset/", data, "text/html; charset=UTF-8", null, null);
		// Both the body and the view are transparent so the layout behind shows through.
		wv.setBackgroundColor(0x00000000);

		// Logo
		((ImageView) view.findViewById(R.id.logo)).setImageResource(R.drawable.logo_palermo);
		return view;
	}
}
