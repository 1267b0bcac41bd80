/*
 * Calls BackendManager directly with a saved user token and checks what the answers posted on the
 * EventBus carry. Answers is registered as a subscriber and keeps the latest event of each kind,
 * sorted by context name. The first test waits until all three answers have arrived, in any order,
 * then checks their contents. The second test starts two searches from one bare activity and waits
 * until both progress dialogs have been shown and closed.
 */
package com.peldaren.drink29;

import android.app.Activity;
import android.app.Dialog;

import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.FollowerDataEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;

/**
 * BackendManager's calls that no screen makes yet, against the backend stand-in.
 */
public class BackendManagerTest extends AppTestCase {

    /**
     * A plain subscriber: EventBus finds the public methods named onEvent, so they need no
     * annotation.
     */
    public static class Answers {
        DataFromBackendEvent valets, following;
        FollowerDataEvent companies;

        public void onEvent(DataFromBackendEvent event) {
            // The context name given to each request tells apart the two answers of the same event
            // type.
            if ("valets".equals(event.contextName)) {
                valets = event;
            } else if ("outlets".equals(event.contextName)) {
                following = event;
            }
        }

        public void onEvent(FollowerDataEvent event) {
            companies = event;
        }
    }

    @Test
    public void valetsFollowedOutletsAndAFilteredCompanyPageArrive() throws Exception {
        // The calls need a logged-in user, so a token for that backend user is saved first.
        DrinkApplication.saveUserToken(BackendServer.tokenFor("alice@example.com"));
        final Answers answers = new Answers();
        EventBus.getDefault().register(answers);

        BackendManager.getValets(RuntimeEnvironment.getApplication(), "valets");
        BackendManager.getMyFollowing(RuntimeEnvironment.getApplication(), "outlets");
        // Its answer arrives as a FollowerDataEvent, which Answers keeps whatever its context.
        BackendManager.getCompany(RuntimeEnvironment.getApplication(), "", 0, 10, 2, "Live Music");
        waitFor("the three answers", new Callable<Boolean>() {
            public Boolean call() {
                return answers.valets != null && answers.following != null && answers.companies != null;
            }
        });

        // totalCount is the count the answer reports, checked apart from the rows parsed out of
        // dataString.
        assertEquals(3, answers.valets.totalCount);
        assertEquals("Quayside Valet", new JSONArray(answers.valets.dataString).getJSONObject(0).getString("name"));
        // any context but the Following list's gets the followed outlets
        JSONArray followed = new JSONArray(answers.following.dataString);
        assertEquals(2, followed.length());
        assertEquals(2, followed.getJSONObject(0).getInt("id"));
        assertEquals(19, followed.getJSONObject(1).getInt("id"));
        // the page without a refresh layout comes back as a FollowerDataEvent, filtered
        assertEquals(-1, answers.companies.companyID);
        // Both rows returned are checked for the same country id.
        assertEquals(2, answers.companies.followerCompanyData.length());
        for (int i = 0; i < 2; i++) {
            assertEquals(2, answers.companies.followerCompanyData.getJSONObject(i).getInt("country_id"));
        }
    }

    @Test
    public void twoSearchesAtOnceEachCloseTheirProgressDialog() throws Exception {
        DrinkApplication.saveUserToken(BackendServer.tokenFor("alice@example.com"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BackendManager.getSearchCompany(activity, "outlets", 0, 10, 0, "a");
        BackendManager.getSearchPromotion(activity, "promotions", 0, 10, "happy");
        // A size of 2 shows that each search opened its own dialog, and noneMatch shows that both
        // were closed once the answers were handled.
        waitFor("both dialogs closed", () -> ShadowDialog.getShownDialogs().size() == 2
                && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
