/*
 * Shows the saved words for the user's native language in a list, plays a word's pronunciation on
 * tap, and lets the user soft-delete a word and queue that change for sync. onCreate opens read
 * and write handles on the local database, wires a CursorAdapter whose filter query is the only
 * source of rows, and starts a once-a-second network poll. Every refresh, whether from the poll,
 * the toolbar delete toggle or a deletion, goes through that filter, so the query reruns and each
 * row rebinds. bindView and the click handler both read the delete-mode flag and the network
 * state, so after either changes a refresh is needed for the rows to match.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWordsActivity extends LocalizedBaseActivity {
    private Context context;
    /**
     * Two handles on the same database file: the readable one backs the list query and the
     * writable one the soft-delete update. onDestroy closes both after the adapter has dropped its
     * cursor.
     */
    private SQLiteDatabase openRdb;
    private SQLiteDatabase openWdb;
    private ProgressBar progressBar;
    private ListView lvMyWords;
    private Shared shared;

    /**
     * When true, rows show the trash icon instead of the speaker and a tap opens the delete
     * dialog. The toolbar delete action toggles it.
     */
    private boolean enableDeleteWordItem = false;

    private String nativeLanguageCode;

    private MediaPlayer mediaPlayer;
    /**
     * Set while a pronunciation is loading or playing so that further taps are ignored. It is
     * cleared on completion, on error, or when setDataSource throws.
     */
    private boolean isMediaPlayerBusy = false;

    private CursorAdapter myWordsAdapter;

    /**
     * Last seen connectivity, read by bindView to choose the speaker icon and its visibility.
     * onCreate overwrites it from Util before polling starts.
     */
    private boolean stateNetworkAvailable = true;
    private CountDownTimer networkStateTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_words);

        context = this;

        shared = new Shared(context);
        nativeLanguageCode = shared.getNativeLanguageCode();

        setupToolbar();

        openRdb = new OpenDbHelper(context).getReadableDatabase();
        openWdb = new OpenDbHelper(context).getWritableDatabase();
        progressBar = findViewById(R.id.progress_bar);
        lvMyWords = findViewById(R.id.lv_my_words);
        // The adapter must exist before initMyWordsList attaches it and triggers the first query.
        initMyWordsAdapter();
        initMyWordsList();

        stateNetworkAvailable = Util.getIsNetworkAvailable(context);
        // Poll the network state every second and redraw the list when it changes, until the
        // screen is destroyed
        networkStateTimer = new CountDownTimer(86400000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                boolean newStateNetworkAvailable = Util.getIsNetworkAvailable(context);
                if (stateNetworkAvailable != newStateNetworkAvailable) {
                    stateNetworkAvailable = newStateNetworkAvailable;
                    // Requery so bindView redraws every speaker icon for the new connectivity
                    // state.
                    refreshMyWordsList();
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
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

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        networkStateTimer.cancel();
        // changeCursor(null) closes the adapter's current cursor; this has to happen before the
        // database that cursor reads from is closed just below.
        myWordsAdapter.changeCursor(null);
        openRdb.close();
        openWdb.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_words, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // Flip delete mode, swap the toolbar icon to reflect the mode, then requery so every
            // row rebinds with the new icon visibility.
            enableDeleteWordItem = !enableDeleteWordItem;
            item.setIcon(enableDeleteWordItem ? R.drawable.ic_trash_opacity : R.drawable.ic_trash_white);
            refreshMyWordsList();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initMyWordsAdapter() {
        // The cursor starts as null; rows only arrive through the filter query set below.
        myWordsAdapter = new CursorAdapter(this, null, true) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.item_my_word, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                // Columns are looked up by name on each bind, so the list query must keep
                // selecting all of them; SELECT * does.
                String word = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_WORD));
                String translation = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_TRANSLATION));
                String firstPracticedTime = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_FIRST_PRACTICED_TIME));
                int practicedCount = cursor.getInt(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_PRACTICED_COUNT));

                TextView txtWord = view.findViewById(R.id.txt_word);
                // The word goes on the first line and the translation below it in small grey text;
                // the string is rendered as HTML.
                String html = String.format(Locale.getDefault(),
                        "%s <br><font color='#B0B0B0'><small>%s</small></font>", word, translation);
                // From API 24 (N) the overload with flags is used; older devices only have the
                // single-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    txtWord.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    txtWord.setText(Html.fromHtml(html));
                }

                ImageView imgSpeak = view.findViewById(R.id.img_speak);
                ImageView imgTrash = view.findViewById(R.id.img_trash);
                imgSpeak.setImageResource(stateNetworkAvailable ? R.drawable.ic_play : R.drawable.ic_play_disabled);
                // The trash icon is drawn disabled for words that wordCanBeDeleted rejects, but
                // the row stays tappable, and the click handler then shows a cannot-delete dialog
                // instead.
                imgTrash.setImageResource(wordCanBeDeleted(practicedCount, firstPracticedTime) ? R.drawable.ic_minus_circle : R.drawable.ic_minus_circle_disabled);

                // Delete mode hides the speaker entirely; outside delete mode the speaker is shown
                // only while the network is available.
                if (enableDeleteWordItem) {
                    imgTrash.setVisibility(View.VISIBLE);
                    imgSpeak.setVisibility(View.GONE);
                } else {
                    imgTrash.setVisibility(View.GONE);
                    if (stateNetworkAvailable) {
                        imgSpeak.setVisibility(View.VISIBLE);
                    } else {
                        imgSpeak.setVisibility(View.GONE);
                    }
                }
            }
        };

        // The constraint is ignored and every run returns the same query, so filtering here acts
        // only as an asynchronous requery.
        myWordsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Only rows with flag 0 (FLAG_NORMAL) in the native language are listed; known,
                // reported, deleted and entrance-test rows are hidden. Unpracticed words come
                // first, and among equal counts the most recently first-practiced word comes
                // first. @lang is a SQLite named parameter bound to the single value in WHERE.
                String SQL = String.format(Locale.getDefault(),
                        "SELECT * FROM %s " +
                                "WHERE %s = 0 AND %s = @lang " +
                                "ORDER BY %s ASC, %s DESC",
                        OpenDbContract.MyWordTable.TBL_NAME,
                        OpenDbContract.MyWordTable.COL_FLAG,
                        OpenDbContract.MyWordTable.COL_LANGUAGE_CODE,
                        OpenDbContract.MyWordTable.COL_PRACTICED_COUNT,
                        OpenDbContract.MyWordTable.COL_FIRST_PRACTICED_TIME);
                String[] WHERE = new String[]{nativeLanguageCode};
                return openRdb.rawQuery(SQL, WHERE);
            }
        });
    }

    private void initMyWordsList() {
        // The adapter is attached before the first refresh so the filter's published cursor has a
        // list to fill.
        lvMyWords.setAdapter(myWordsAdapter);

        refreshMyWordsList();

        lvMyWords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
                // getItem moves the adapter's cursor to the tapped position, so the reads below
                // come from that row.
                Cursor cursor = (Cursor) myWordsAdapter.getItem(position);

                final String word = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_WORD));
                final String phonetic = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_PHONETIC));
                final String translation = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_TRANSLATION));
                final String pronunciation = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_PRONUNCIATION));
                final String languageCode = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_LANGUAGE_CODE));
                final String firstPracticedTime = cursor.getString(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_FIRST_PRACTICED_TIME));
                final int practicedCount = cursor.getInt(cursor.getColumnIndexOrThrow(OpenDbContract.MyWordTable.COL_PRACTICED_COUNT));

                if (enableDeleteWordItem) {
                    // Deletability is checked again at tap time, and the result picks both the
                    // dialog text and which buttons are shown.
                    final boolean canDelete = wordCanBeDeleted(practicedCount, firstPracticedTime);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    if (canDelete) {
                        builder.setTitle(String.format(getResources().getString(R.string.delete_word_title), word + "/" + translation))
                                .setMessage(getResources().getString(R.string.delete_word_message));
                    } else {
                        builder.setTitle(String.format(getResources().getString(R.string.cannot_delete_word_title), word + "/" + translation))
                                .setMessage(getResources().getString(R.string.cannot_delete_word_message));
                    }
                    if (canDelete) {
                        // The positive button carries the cancel label and only closes the dialog;
                        // the delete action sits on the negative button, which onShow colors
                        // differently.
                        builder.setPositiveButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setNegativeButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Soft delete: the row stays but its flag becomes FLAG_DELETED, so
                                // the flag = 0 list query drops it. The match uses the same four
                                // columns as the table's UNIQUE key, so at most one row changes.
                                String SQL = "UPDATE " + OpenDbContract.MyWordTable.TBL_NAME +
                                        " SET " + OpenDbContract.MyWordTable.COL_FLAG + " = " + OpenDbContract.MyWordTable.FLAG_DELETED +
                                        " WHERE ? = " + OpenDbContract.MyWordTable.COL_LANGUAGE_CODE +
                                        " AND ? = " + OpenDbContract.MyWordTable.COL_WORD +
                                        " AND ? = " + OpenDbContract.MyWordTable.COL_PHONETIC +
                                        " AND ? = " + OpenDbContract.MyWordTable.COL_TRANSLATION;
                                Cursor cursor = openWdb.rawQuery(SQL, new String[]{languageCode, word, phonetic, translation});
                                if (cursor != null) {
                                    // The statement only runs once the cursor is stepped
                                    cursor.moveToFirst();
                                    cursor.close();

                                    Toast.makeText(context,
                                            String.format(context.getResources().getString(R.string.delete_word_successfully), word),
                                            Toast.LENGTH_SHORT).show();

                                    // Requery so the deleted row disappears from the list.
                                    refreshMyWordsList();

                                    // Queues a change shaped as {"word": {<unique id>: {"flag":
                                    // FLAG_DELETED}}} through Shared. The id is built by Shared
                                    // from the same four fields the UPDATE matched.
                                    JSONObject flagJson = new JSONObject();
                                    JSONObject wordJson = new JSONObject();
                                    try {
                                        wordJson.put("flag", OpenDbContract.MyWordTable.FLAG_DELETED);
                                        flagJson.put(Shared.getMyWordUniqueId(word, phonetic, translation, languageCode), wordJson);

                                        JSONObject changesJson = new JSONObject();
                                        changesJson.put("word", flagJson);

                                        shared.addSyncChanges(changesJson);
                                    } catch (JSONException e) {
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context,
                                            getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }

                    // Button colors are set in OnShowListener because AlertDialog.getButton
                    // returns null until the dialog is shown.
                    final AlertDialog dialog = builder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                            if (canDelete) {
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorNegative));
                            }
                        }
                    });
                    dialog.show();
                } else {
                    // Playback path; connectivity is checked live here rather than read from the
                    // polled field.
                    final ImageView imgSpeak = itemView.findViewById(R.id.img_speak);
                    if (Util.getIsNetworkAvailable(context)) {
                        // Taps made while an earlier pronunciation is still preparing or playing
                        // are dropped.
                        if (isMediaPlayerBusy) {
                            return;
                        }

                        // A new MediaPlayer is created for each playback and the field is
                        // overwritten. Each listener releases the player instance it is handed.
                        mediaPlayer = new MediaPlayer();
                        isMediaPlayerBusy = true;
                        // Icon sequence: pending while preparing, playing once started, back to
                        // play on completion, or error on failure.
                        imgSpeak.setImageResource(R.drawable.ic_play_pending);
                        try {
                            mediaPlayer.setDataSource(Util.getWordPronUri(context, word, pronunciation));
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.start();
                                    imgSpeak.setImageResource(R.drawable.ic_play_playing);
                                }
                            });
                            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    isMediaPlayerBusy = false;
                                    imgSpeak.setImageResource(R.drawable.ic_play_error);
                                    mp.release();
                                    return false;
                                }
                            });
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    isMediaPlayerBusy = false;
                                    imgSpeak.setImageResource(R.drawable.ic_play);
                                    mp.release();
                                }
                            });
                            // prepareAsync returns at once, and playback starts later in
                            // onPrepared.
                            mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // setDataSource failed before preparation began, so no listener will
                            // fire; the busy flag, icon and player are reset here.
                            isMediaPlayerBusy = false;
                            imgSpeak.setImageResource(R.drawable.ic_play_error);
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    } else {
                        // Offline: explain that pronunciation needs an internet connection instead
                        // of attempting playback.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.no_internet_connection)
                                .setMessage(R.string.connect_internet_to_enable_pronunciation);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        final AlertDialog dialog = builder.create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                            }
                        });
                        dialog.show();
                    }
                }
            }
        });
    }

    private void refreshMyWordsList() {
        // The empty constraint is ignored by runQuery. The filter runs the query off the main
        // thread, and CursorAdapter swaps in the new cursor and closes the old one when the
        // results are published.
        myWordsAdapter.getFilter().filter("");
    }

    /**
     * A word is deletable when it has never been practiced, or was practiced exactly once and that
     * first practice falls on today as computed by Util.getStartOfDay; two or more practices make
     * it permanent. For example, a count of 1 with a first practice at 09:00 today gives equal
     * start-of-day values and returns true, while the same time yesterday returns false.
     */
    private boolean wordCanBeDeleted(int practicedCount, String firstPracticedTime) {
        if (practicedCount == 0) {
            return true;
        }

        if (practicedCount > 1) {
            return false;
        }

        // A word practiced once can still be deleted on the day it was first practiced
        try {
            // Locale.US keeps digit parsing independent of the user's locale. A stored time that
            // does not match this pattern is logged, and the word is treated as not deletable.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date firstPracticedDate = sdf.parse(firstPracticedTime);
            return Util.getStartOfDay(firstPracticedDate).getTime() == Util.getStartOfDay(new Date()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }
}
