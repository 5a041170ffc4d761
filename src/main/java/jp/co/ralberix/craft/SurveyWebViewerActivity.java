package jp.co.ralberix.craft;

/**
 * Shows the page given in the "surveyUrl" extra, as the coupon viewer does.
 */
public class SurveyWebViewerActivity extends CouponWebViewerActivity {

    public SurveyWebViewerActivity() {
        super("アンケート", "surveyUrl");
    }
}
