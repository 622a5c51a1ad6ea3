/*
 * Lets the user look up a word in the bundled word table by typing its start, and opens
 * AddMyWordActivity for the chosen word. Each change of search text is trimmed and passed to the
 * CursorAdapter filter, whose FilterQueryProvider runs a prefix LIKE query on the readable data
 * database. At most 100 matches come back, shortest words first, and an empty query gives an empty
 * list. Tapping a row passes its word and pronunciation on. The database opened in onCreate stays
 * open for all filter queries until onDestroy.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

public class SearchWordActivity extends LocalizedBaseActivity {

    Context context;
    Shared shared;

    SearchView searchView;
    ListView listSuggestions;

    /**
     * Opened in onCreate and used by every filter query; closed in onDestroy after the adapter
     * lets go of its cursor.
     */
    SQLiteDatabase dataRdb;
    CursorAdapter cursorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_word);

        context = this;
        shared = new Shared(context);

        setupToolbar();
        initSearchView();

        listSuggestions = findViewById(R.id.list_suggestions);

        dataRdb = new DataDbHelper(context).getReadableDatabase();

        setupSuggestionsList();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // changeCursor closes the adapter's current cursor, which has to happen before its
        // database is closed.
        cursorAdapter.changeCursor(null);
        dataRdb.close();
    }

    public void initSearchView(){
        searchView = findViewById(R.id.search_view);

        searchView.requestFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                String query = s.trim();
                // The filter runs the query through the FilterQueryProvider; the list is then
                // moved back to its first item so new matches start at the top.
                cursorAdapter.getFilter().filter(query);
                listSuggestions.setSelectionAfterHeaderView();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
               return false;
            }
        });
    }

    private void setupSuggestionsList() {
        // Created with no cursor; the first filter call gives it one.
        cursorAdapter = new CursorAdapter(this, null, true) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                return LayoutInflater.from(context).inflate(R.layout.item_suggested_word, viewGroup, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Reads the column by the alias set in the filter queries.
                String word = cursor.getString(cursor.getColumnIndexOrThrow("word"));

                TextView txtWord = view.findViewById(R.id.txt_word);
                txtWord.setText(word);

                ImageView imageView = view.findViewById(R.id.img_arrow);
                imageView.setImageResource(R.drawable.ic_angle_right);
            }
        };

        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence charSequence) {
                String query;
                String[] args;
                String word;

                // Text is lowercased and used as a prefix, e.g. "Ni" becomes the LIKE argument
                // "ni%".
                if(charSequence.toString().length() > 0){
                    word = charSequence.toString().toLowerCase();
                    args = new String[] {word + "%"};
                    query =
                    "SELECT _id, word word, pronunciation pronunciation FROM word WHERE word LIKE ? " +
                    "ORDER BY length(word) ASC LIMIT 100";
                } else {
                    args = null;
                    // A condition that is never true gives a cursor with the right columns but no
                    // rows, which empties the list without a null cursor.
                    query = "SELECT _id, word word, pronunciation pronunciation FROM word WHERE 1 = 0";
                }
                Cursor cur = dataRdb.rawQuery(query, args);
                cur.moveToFirst();
                return cur;
            }
        });

        listSuggestions.setAdapter(cursorAdapter);
        // Filtering with empty text at start gives the adapter its first, empty cursor.
        cursorAdapter.getFilter().filter("");

        listSuggestions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter returns its cursor moved to the tapped row, so the columns below are
                // read from that row.
                Cursor row = (Cursor) cursorAdapter.getItem(i);

                String word = row.getString(row.getColumnIndexOrThrow("word"));
                String pronunciation = row.getString(row.getColumnIndexOrThrow("pronunciation"));

                Intent next = new Intent(context,AddMyWordActivity.class);
                next.putExtra("word", word);
                next.putExtra("pronunciation", pronunciation);
                startActivity(next);
            }
        });
    }
}
