/*
 * Lets an observer request that feedback categories be loaded.
 */
package pro.theboard.common.fragments.feedback;

public interface IFeedbackCategoriesDataObserver {

    void getCategories();
}
