/*
 * Edits the dial-rule list of one profile in place. The list view is backed directly by
 * prof.Rules, and a form dialog either changes an existing DialRule object or appends a new one,
 * after which the adapter is told to redraw. The static prof must be set before the activity
 * starts, because onCreate reads prof.Rules at once.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lists, adds, edits and deletes the dial rules of the account being edited. The rules live in
 * prof.Rules, the account screen's own profile, so they are stored when that screen saves it;
 * MakeCall applies the first rule whose pattern matches a dialled number.
 */
public class DialRulesList extends AppBaseActivity {
	private static final String DIALRULES_TAG = "DialRules";

	/**
	 * Set by the opening screen before launch; onCreate dereferences it straight away.
	 */
	public static Profile prof;

	ListView mList;
	ArrayAdapter<DialRule> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialruleslist);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.dialrules_title);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mList = (ListView) findViewById(R.id.dialrules);
		mList.setEmptyView(findViewById(R.id.dialrules_empty));
		// ArrayAdapter keeps prof.Rules itself rather than a copy, so a change made to that list
		// shows after notifyDataSetChanged. getView replaces the default toString text in text1
		// with the pattern and puts the remove/add summary in text2.
		mAdapter = new ArrayAdapter<DialRule>(this, android.R.layout.simple_list_item_2, android.R.id.text1, prof.Rules) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				DialRule rule = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(rule.matchPattern);
				((TextView) row.findViewById(android.R.id.text2))
						.setText(getString(R.string.dialrule_summary, rule.prefixRemove, rule.prefixAdd));
				return row;
			}
		};
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes prof.Rules directly, since the adapter shows that list
				// unfiltered and in order.
				EditRule(prof.Rules.get(position));
			}
		});
		findViewById(R.id.add_dialrule).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditRule(null);
			}
		});
	}

	/**
	 * Opens the rule form; a null rule adds a new one at the end of the list, where it is tried last.
	 */
	void EditRule(final DialRule rule) {
		// Inflated with no parent because the dialog provides the container; the three fields are
		// captured by the button handlers below.
		final View form = getLayoutInflater().inflate(R.layout.dialrule_edit, null);
		final EditText match = (EditText) form.findViewById(R.id.rule_match);
		final EditText remove = (EditText) form.findViewById(R.id.rule_remove);
		final EditText add = (EditText) form.findViewById(R.id.rule_add);
		if (rule != null) {
			match.setText(rule.matchPattern);
			remove.setText(rule.prefixRemove);
			add.setText(rule.prefixAdd);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(rule == null ? R.string.dialrule_add : R.string.dialrule_edit);
		builder.setView(form);
		builder.setPositiveButton(R.string.dialrule_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pattern = match.getText().toString().trim();
				// An empty or blank pattern is refused with a toast, but the button still closes
				// the dialog, so nothing is saved and the typed values are lost.
				if (pattern.equals("")) {
					Toast.makeText(DialRulesList.this, R.string.dialrule_nopattern, Toast.LENGTH_LONG).show();
					return;
				}
				// An edited rule is changed in place, so it keeps its position and therefore its
				// priority among the rules; only a new rule is appended.
				DialRule r = rule != null ? rule : new DialRule();
				r.matchPattern = pattern;
				r.prefixRemove = remove.getText().toString().trim();
				r.prefixAdd = add.getText().toString().trim();
				if (rule == null)
					prof.Rules.add(r);
				Log.v(DIALRULES_TAG, "Rule " + r.matchPattern + " -" + r.prefixRemove + " +" + r.prefixAdd);
				mAdapter.notifyDataSetChanged();
			}
		});
		if (rule != null) {
			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// DialRule does not override equals, so this removes this exact object even
					// when another rule has identical fields.
					prof.Rules.remove(rule);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		// A null listener means Cancel only closes the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up just finishes; prof.Rules has already been changed in place and goes back with the
		// screen that opened this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
