package pro.theboard.common.cards.details

import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.Toast
import android.arch.lifecycle.Observer

import com.lapioworks.cards.R

import org.kodein.di.Copy
import org.kodein.di.Kodein
import org.kodein.di.TT
import org.kodein.di.TypeReference
import org.kodein.di.bindings.NoArgBindingKodein
import org.kodein.di.bindings.Provider

import pro.theboard.common.cards.CardsViewModelFactory
import pro.theboard.di.CardsModule
import pro.theboard.network.data.repositories.CardsRepository
import pro.theboard.utils.GraphicUtil

class CardsDetailsActivity {
    // KODEIN
    class CardsRepositoryRef : TypeReference<CardsRepository>()
    object CardsViewModelFactoryCreator : (NoArgBindingKodein<Any?>) -> CardsViewModelFactory {
        override fun invoke(receiver: NoArgBindingKodein<Any?>): CardsViewModelFactory =
            CardsViewModelFactory(receiver.dkodein.Instance(TT(CardsRepositoryRef()), null))
    }
    class SubKodeinCardsViewModelFactoryRef : TypeReference<CardsViewModelFactory>()
    // Child container: parent bindings, the cards module and a provider for the view model factory
    class SubKodeinBuilder(private val parentKodein: () -> Kodein, val copy: Copy): (Kodein.MainBuilder) -> Unit {
        override fun invoke(builder: Kodein.MainBuilder) {
            // Parent bindings are applied before the cards module is imported, so the module and
            // the factory provider resolve against them.
            builder.extend(parentKodein(), copy = copy)
            with(builder ){
                import(CardsModule())
                // The provider builds a new factory on each retrieval, resolving the repository
                // from the container at that moment.
                Bind(null, null) from Provider(contextType, TT(SubKodeinCardsViewModelFactoryRef()), CardsViewModelFactoryCreator)
            }
        }
    }

    class ParentKodeinProvider(private val parentKodein: Lazy<Kodein>): () -> Kodein {
        /**
         * Reads the lazy parent only when the child container is built, not when this provider is
         * created.
         */
        override fun invoke(): Kodein = parentKodein.value
    }
    // ref holders
    class ViewModelCardsViewModelFactoryRef : TypeReference<CardsViewModelFactory>()
    class TabSelectionListener: TabLayout.OnTabSelectedListener{
        override fun onTabReselected(tab: TabLayout.Tab?) {
            // Selected and reselected tabs get alpha 250 and unselected ones 100, so only the
            // current tab's dot looks solid.
            val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 250, -1)
            tab?.icon = drawable
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 100, -1)
            tab?.icon = drawable
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            val drawable = GraphicUtil.setOpacityToDrawable(R.drawable.selected_list_dot, 250, -1)
            tab?.icon = drawable
        }
    }
    class SkipClickDisable1(private val commentView: View?): View.OnClickListener{
        override fun onClick(v: View?) {
            commentView?.isEnabled = false
        }
    }
    class SkipClickDisable2(private val commentView: View?): View.OnClickListener{
        override fun onClick(v: View?) {
            commentView?.isEnabled = false
        }
    }
    class SkipClickDisable3(private val commentView: View?): View.OnClickListener{
        override fun onClick(v: View?) {
            commentView?.isEnabled = false
        }
    }
    class SkipClickDisable5(private val commentView: View?): View.OnClickListener{
        override fun onClick(v: View?) {
            commentView?.isEnabled = false
        }
    }

    /**
     * Only this listener re-enables the comment view; the other skip listeners disable it.
     */
    class SkipClickEnable4(private val commentView: View?): View.OnClickListener{
        override fun onClick(v: View?) {
            commentView?.isEnabled = true
        }
    }
    // LISTENERS
    object DiscardDismissClickListener: DialogInterface.OnClickListener{
        /**
         * Throws if the dialog is null instead of silently ignoring the click.
         */
        override fun onClick(di: DialogInterface?, i: Int) { di!!.dismiss() }
    }

    object DismissDialogClickListener: DialogInterface.OnClickListener{
        override fun onClick(di: DialogInterface?, i: Int) {
            di!!.dismiss()
        }
    }



    private suspend fun submitCardAnswer(bndl: Bundle){
        val data = viewModel.submitAnswers(bndl).await()
        // Registers an observer only when the LiveData has none, so repeated submits reusing the
        // same LiveData don't stack observers and fire the success handler or toast more than
        // once.
        if(data.hasActiveObservers().not()) {
            data.observe(this@CardsDetailsActivity, Observer { data ->
                when (data) {
                    // A null emission is ignored; neither success handling nor a toast runs.
                    null -> null
                    else ->
                        when (data.isSuccessful) {
                            true -> doOnSuccess(data.value)
                            else -> Toast.makeText(this@CardsDetailsActivity, data.localizrMessage.toString(), Toast.LENGTH_SHORT).show()
                        }
                }
            })
        }
    }

    private suspend fun uploadImage(bndl: Bundle){
        val upload = viewModel.uploadImage(bndl).await()
        // The observer detaches all of this activity's observers on the first emission, so each
        // upload result is handled once even if the LiveData emits again later.
        upload.observe(this@CardsDetailsActivity, Observer { wrapper ->
            upload.removeObservers(this@CardsDetailsActivity)
            when(wrapper){
                null -> null
                else -> when(wrapper.isSuccessful){
                    true -> doOnSuccessUpload(wrapper.value)
                    else -> doOnError(wrapper.code, wrapper.localizrMessage)
                }
            }.also{ this@CardsDetailsActivity.setupImageOrientation( this@CardsDetailsActivity.card?.imageContent) }
        })
    }
}
