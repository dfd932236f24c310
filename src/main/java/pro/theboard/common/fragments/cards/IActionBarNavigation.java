/*
 * Lets fragments show, hide and query the action bar, and set its up button and subtitle.
 */
package pro.theboard.common.fragments.cards;

public interface IActionBarNavigation {

    void showActionBar();

    void hideActionBar();

    void setDisplayHomeAsUp(boolean display);

    void setSubTitle(String subTitle);

    boolean isActionBarVisible();

}
