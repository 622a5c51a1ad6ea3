/*
 * Loads a random, filtered list of vocabulary suggestions on a background thread and returns it on
 * the main thread through Callback. doInBackground joins words with their translations in the
 * user's native language from the data database, optionally restricted to the given topics. It
 * drops rows that clash with words already picked, with ignoredTrackers, or with my_word rows in
 * the open database. It stops once limit words are accepted or rows run out. Each result is a
 * SparseArray keyed by the TRACKER constants, which ignoredTrackers entries must also use.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.SparseArray;

import java.util.ArrayList;

public class SuggestWordsTask extends AsyncTask<Void, Void, ArrayList<SparseArray<String>>> {

    interface Callback {
        void onLoaded(ArrayList<SparseArray<String>> suggestedWords);
    }

    /**
     * Keys into each result SparseArray; only word, phonetic and translation are compared by the
     * filters, while pronunciation is just carried along.
     */
    private static final int TRACKER_WORD = 1;
    private static final int TRACKER_PHONETIC = 2;
    private static final int TRACKER_TRANSLATION = 3;
    private static final int TRACKER_PRONUNCIATION = 4;

    Context context;
    ArrayList<Integer> topicIds;
    int limit;
    /**
     * Entries are rejected if any one of their word, phonetic or translation matches a candidate,
     * ignoring case.
     */
    ArrayList<SparseArray<String>> ignoredTrackers;
    Callback callback;
    Shared shared;
    String nativeLanguageCode;

    public SuggestWordsTask(Context context, ArrayList<Integer> topicIds, int limit, ArrayList<SparseArray<String>> ignoredTrackers, Callback callback) {
        this.context = context;
        this.topicIds = topicIds;
        this.limit = limit;
        this.ignoredTrackers = ignoredTrackers;
        this.callback = callback;

        shared = new Shared(context);
        nativeLanguageCode = shared.getNativeLanguageCode();
    }

    @Override
    protected ArrayList<SparseArray<String>> doInBackground(Void... voids) {
        SQLiteDatabase db = new DataDbHelper(context).getReadableDatabase();
        SQLiteDatabase openDb = new OpenDbHelper(context).getReadableDatabase();

        // If no topic is specified, get randomly ordered words from all topics.
        // If specific topics are specified, get words from those topics.
        ArrayList<String> params = new ArrayList<>();
        params.add(shared.getNativeLanguageCode());
        String topicIdsStr = "";
        // Builds one ? placeholder per topic id with matching bound values; for topic ids 3 and 7
        // this gives "?,?" and params [language code, "3", "7"]. An empty list leaves topicIdsStr
        // empty and selects the query without the topic join.
        for (int topicId : topicIds) {
            if (topicIdsStr.length() > 0) {
                topicIdsStr += ",";
            }
            topicIdsStr += "?";
            params.add(String.valueOf(topicId));
        }
        String query = (topicIdsStr.length() == 0) ?
                "SELECT W.word word, W.phonetic phonetic, W.pronunciation pronunciation, T.translation translation FROM translation T INNER JOIN word W ON T.word_id = W._id INNER JOIN language L ON T.language_id = L._id WHERE L.code = ? ORDER BY RANDOM()"
                : "SELECT W.word word, W.phonetic phonetic, W.pronunciation pronunciation, T.translation translation FROM translation T INNER JOIN word W ON T.word_id = W._id INNER JOIN language L ON T.language_id = L._id INNER JOIN word_to_topic O ON W._id = O.word_id WHERE L.code = ? AND O.topic_id IN (" + topicIdsStr + ") ORDER BY RANDOM()";
        // ORDER BY RANDOM() shuffles the rows, so the first limit accepted rows form a random
        // sample.
        Cursor cursor = db.rawQuery(query, params.toArray(new String[0]));

        ArrayList<SparseArray<String>> wordsToSuggest = new ArrayList<>();

        if (cursor != null) {
            int addedWordCount = 0;
            // sameAlphabetForLearntNativeLanguages is true for a code such as "ja", since "ja,"
            // occurs in "zh,ja,hi,", and false for "en".
            if (cursor.moveToFirst()) { // Move cursor to the first row
                // List of filters
                // Filter #1 : Skip if word equals translation and native language is zh, ja or hi
                // Filter #2 : Skip if same word, phonetic or translation is already suggested
                // Filter #3 : Skip if same word, phonetic or translation is in ignored trackers
                // Filter #4 : Skip if same word, phonetic and translation is in "my_word" of Open database
                boolean sameAlphabetForLearntNativeLanguages = "zh,ja,hi,".contains(nativeLanguageCode + ",");

                // This cursor is read once per candidate row, rewound each time with moveToFirst,
                // and closed after the loop.
                Cursor wordToSuggestCursor = openDb.rawQuery("SELECT word, phonetic, translation FROM my_word WHERE language_code = ?", new String[] {nativeLanguageCode});

                do {
                    // Get trackers to check
                    String word = cursor.getString(cursor.getColumnIndexOrThrow("word"));
                    String phonetic = cursor.getString(cursor.getColumnIndexOrThrow("phonetic"));
                    String pronunciation = cursor.getString(cursor.getColumnIndexOrThrow("pronunciation"));
                    String translation = cursor.getString(cursor.getColumnIndexOrThrow("translation"));

                    // Filter #1
                    if (word.equalsIgnoreCase(translation) && sameAlphabetForLearntNativeLanguages) {
                        // continue in a do-while jumps to the loop condition, so a skipped row
                        // still advances the cursor and does not count toward limit.
                        continue;
                    }

                    // Filter #2
                    boolean ignore = false;
                    // Rejects a candidate if its word, phonetic or translation equals any one
                    // field of an already accepted word, ignoring case; one shared field is
                    // enough.
                    for (SparseArray<String> trackers: wordsToSuggest) {
                        String trackerWord = trackers.get(TRACKER_WORD);
                        String trackerPhonetic = trackers.get(TRACKER_PHONETIC);
                        String trackerTranslation = trackers.get(TRACKER_TRANSLATION);

                        if (trackerWord.equalsIgnoreCase(word) || trackerPhonetic.equalsIgnoreCase(phonetic) || trackerTranslation.equalsIgnoreCase(translation)) {
                            ignore = true;
                            break;
                        }
                    }
                    if (!ignore) {
                        // Filter #3
                        for (SparseArray<String> ignoredWord: ignoredTrackers) {
                            String ignoredWordWord = ignoredWord.get(TRACKER_WORD);
                            String ignoredWordPhonetic = ignoredWord.get(TRACKER_PHONETIC);
                            String ignoredWordTranslation = ignoredWord.get(TRACKER_TRANSLATION);
                            if (ignoredWordWord.equalsIgnoreCase(word) || ignoredWordPhonetic.equalsIgnoreCase(phonetic) || ignoredWordTranslation.equalsIgnoreCase(translation)) {
                                ignore = true;
                                break;
                            }
                        }
                    }
                    // Unlike filters 2 and 3, this one needs all three fields to match, and
                    // phonetic is compared case-sensitively.
                    if (!ignore && wordToSuggestCursor != null && wordToSuggestCursor.moveToFirst()) {
                        do {
                            String wordToSuggestWord = wordToSuggestCursor.getString(wordToSuggestCursor.getColumnIndexOrThrow("word"));
                            String wordToSuggestPhonetic = wordToSuggestCursor.getString(wordToSuggestCursor.getColumnIndexOrThrow("phonetic"));
                            String wordToSuggestTranslation = wordToSuggestCursor.getString(wordToSuggestCursor.getColumnIndexOrThrow("translation"));
                            // Filter #4
                            if (wordToSuggestWord.equalsIgnoreCase(word) && wordToSuggestPhonetic.equals(phonetic) && wordToSuggestTranslation.equalsIgnoreCase(translation)) {
                                ignore = true;
                                break;
                            }
                        } while (wordToSuggestCursor.moveToNext());
                    }

                    // Only a row that passed every filter is stored and counted toward limit.
                    if (!ignore) {
                        SparseArray<String> trackers = new SparseArray<>();
                        trackers.put(TRACKER_WORD, word);
                        trackers.put(TRACKER_PHONETIC, phonetic);
                        trackers.put(TRACKER_PRONUNCIATION, pronunciation);
                        trackers.put(TRACKER_TRANSLATION, translation);
                        wordsToSuggest.add(trackers);
                        addedWordCount++;
                    }
                } while (addedWordCount < limit && cursor.moveToNext()); // Move cursor to the next row

                if (wordToSuggestCursor != null) {
                    wordToSuggestCursor.close();
                }
            }
            cursor.close();
        }
        // Both databases are closed before returning, so the result holds only copied strings, not
        // live cursors.
        db.close();
        openDb.close();

        return wordsToSuggest;
    }

    /**
     * Runs on the main thread once doInBackground returns, so the callback may touch views
     * directly.
     */
    @Override
    protected void onPostExecute(ArrayList<SparseArray<String>> suggestedWords) {
        super.onPostExecute(suggestedWords);
        // Run callback
        callback.onLoaded(suggestedWords);
    }
}
