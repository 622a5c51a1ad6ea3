/*
 * Names the tables and columns of the bundled data.db database. It covers languages, topics, words
 * and their per-language translations, plus a link table that joins words to topics. The nested
 * classes implement BaseColumns, so each COL_ID maps to the standard _id column.
 */
package com.dalmetra.StudyChineseVocabulary;

import android.provider.BaseColumns;

final class DataDbContract {

    static final String DB_NAME = "data.db";
    /**
     * DataDbHelper passes this version on; raising it lets the helper replace the installed copy
     * with the asset.
     */
    static final int DB_VERSION = 1;

    static class LanguageTable implements BaseColumns {
        static final String TBL_NAME = "language";
        static final String COL_ID = _ID;
        static final String COL_CODE = "code";
        static final String COL_NAME = "name";
    }

    static class TopicTable implements BaseColumns {
        static final String TBL_NAME = "topic";
        static final String COL_ID = _ID;
        static final String COL_NAME = "name";
        static final String COL_TRANSLATIONS = "translations";
        static final String COL_SORT_ORDER = "sort_order";
    }

    static class WordTable implements BaseColumns {
        static final String TBL_NAME = "word";
        static final String COL_ID = _ID;
        static final String COL_WORD = "word";
        static final String COL_PRONUNCIATION = "pronunciation";
        static final String COL_PHONETIC = "phonetic";
    }

    static class TranslationTable implements BaseColumns {
        static final String TBL_NAME = "translation";
        static final String COL_ID = _ID;
        static final String COL_WORD_ID = "word_id";
        static final String COL_LANGUAGE_ID = "language_id";
        static final String COL_TRANSLATION = "translation";
    }

    /**
     * Pure link table with two columns and no COL_ID of its own: each row ties one word id to one
     * topic id.
     */
    static class WordToTopicTable implements BaseColumns {
        static final String TBL_NAME = "word_to_topic";
        static final String COL_WORD_ID = "word_id";
        static final String COL_TOPIC_ID = "topic_id";
    }

}
