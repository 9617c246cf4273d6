package im.ui.view;

import ak.im.module.CountryModel;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

/**
 * The countries to choose a calling code from: name and code per row, the index letter above the
 * first country of each letter, and the search key, when there is one, marked in the names.
 */
public class CountryListAdapter extends BaseAdapter {
    private final Context context;
    private final List<CountryModel> countries;
    private final String key;

    public CountryListAdapter(Context context, List<CountryModel> countries, String key) {
        this.context = context;
        this.countries = countries;
        this.key = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    private static char letterOf(CountryModel country) {
        String letter = country.getCountryNameFirstLetter();
        return TextUtils.isEmpty(letter) ? '#' : Character.toUpperCase(letter.charAt(0));
    }

    /** The first position whose index letter is section, or -1 when there is none. */
    public int getPositionForSection(char section) {
        char wanted = Character.toUpperCase(section);
        for (int i = 0; i < getCount(); i++) {
            if (letterOf(countries.get(i)) == wanted) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return countries == null ? 0 : countries.size();
    }

    @Override
    public CountryModel getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(app.im.R.layout.views_country_item, parent, false);
        }
        CountryModel country = getItem(position);
        TextView letter = convertView.findViewById(app.im.R.id.views_index_letter);
        TextView name = convertView.findViewById(app.im.R.id.views_country_name);
        TextView number = convertView.findViewById(app.im.R.id.views_country_number);
        char c = letterOf(country);
        boolean first = position == 0 || letterOf(getItem(position - 1)) != c;
        letter.setVisibility(first ? View.VISIBLE : View.GONE);
        letter.setText(String.valueOf(c));
        name.setText(mark(country.getCountryName()));
        number.setText(country.getCountryNumber());
        return convertView;
    }

    private CharSequence mark(String text) {
        if (text == null || key.isEmpty()) {
            return text;
        }
        int start = text.toLowerCase(Locale.ROOT).indexOf(key);
        if (start < 0) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, app.im.R.color.views_sidebar_letter_chosen)),
                start, start + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
