/*
 * Game entry point: on start it sets sleepLimit to 66 and enters a new VolleyScreen.
 */
package unnamed;

public class BeachVolleyGirl extends BaseMidlet {

    public void onStart() {
        super.sleepLimit = 66;
        new VolleyScreen(this).enter();
    }

    public void onResume() {
    }

    public void onCleanup() {
    }
}
