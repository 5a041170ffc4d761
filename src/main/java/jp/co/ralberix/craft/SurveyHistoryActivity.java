/*
 * Shows the saved survey records from the local database in a ListView and opens a web viewer for
 * the tapped record when it has a URL. onCreate sets the layout and action bar, then calls
 * getSurveyHistory, which loads a cursor from DbSurvey into a field that the adapter, the click
 * listener and onDestroy all use. When the query returns no rows, a one-row MatrixCursor holding
 * the empty-list message replaces it, so the list still shows a single item. Pause and resume are
 * reported to ApplileApplication.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SurveyHistoryActivity extends AppCompatActivity {
    private Context context;
    /**
     * Cursor behind the list adapter; the click listener moves it to the tapped row and onDestroy
     * closes it.
     */
    private Cursor dbCursor;


    /**************************************************
     * ライフサイクル系
     **************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        // レイアウト
        setContentView(R.layout.activity_survey_history);

        // ActionBarのタイトル
        if(this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle("アンケート");
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // アンケートを取得
        this.getSurveyHistory();
    }

    @Override
    protected void onPause() {
        // ActivityがPauseされた事を公開
        ApplileApplication.activityPaused();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ActivityがResumeされた事を公開
        ApplileApplication.activityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // カーソルを閉じる
        this.dbCursor.close();
    }


    /**************************************************
     * 各種メソッド
     **************************************************/
    // アンケートの取得
    private void getSurveyHistory() {
        // True on the first call, since the field is still null; after that, only while the
        // current cursor is open.
        if (this.dbCursor == null || !this.dbCursor.isClosed()) {
            DbSurvey dbSurvey = new DbSurvey(this.context);
            final ListView surveyListView = (ListView) findViewById(R.id.survey_history_listview);

            // アンケートの一覧を取得
            this.dbCursor = dbSurvey.selectAll();

            // 一覧件数が 0 件ならメッセージを出す
            if (this.dbCursor.getCount() <= 0) {
                this.dbCursor.close();
                // With only the message row to show, no divider is drawn.
                surveyListView.setDivider(null);
                // Placeholder row: id 0, the empty-list message in the second column and empty
                // strings in the last three, so the row has five values to match the five column
                // names it expects.
                this.dbCursor = new MatrixCursor(dbSurvey.getTableColumns());
                ((MatrixCursor) this.dbCursor).addRow(new Object[]{0,
                        getString(R.string.survey_list_empty),
                        "",
                        "",
                        ""});
            }
            this.dbCursor.moveToFirst();
            SurveyHistoryCursorAdapter surveyAdapter = new SurveyHistoryCursorAdapter(SurveyHistoryActivity.this,
                    this.dbCursor,
                    0);

            // アダプターのセット
            if (surveyListView != null) {
                surveyListView.setAdapter(surveyAdapter);
                surveyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        // ここでサーベイのURLがあるかどうかのチェック
                        // 無ければ、何も表示されないようにする
                        dbCursor.moveToPosition(pos);
                        String surveyUrl = dbCursor.getString(dbCursor.getColumnIndexOrThrow("url"));
                        // A null or empty URL leaves the tap without effect.
                        if (surveyUrl != null && !surveyUrl.equals("")) {
                            Intent intent = new Intent();
                            intent.putExtra("surveyUrl", dbCursor.getString(dbCursor.getColumnIndexOrThrow("url")));
                            // The target activity is named explicitly and receives the URL under
                            // the key "surveyUrl".
                            intent.setClassName("jp.co.ralberix.craft", "jp.co.ralberix.craft.SurveyWebViewerActivity");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        }
    }
}
