/*
 * Type token naming CardsViewModelFactory as the bound type in the Kodein binding.
 */
package pro.theboard.common.cards

import org.kodein.di.TypeReference

internal class CardsViewModelFactoryType : TypeReference<CardsViewModelFactory>()
