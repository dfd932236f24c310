/*
 * Type token for looking up CardsRepository in Kodein, keeping its generic type at runtime.
 */
package pro.theboard.common.cards

import org.kodein.di.TypeReference
import pro.theboard.network.data.repositories.CardsRepository

internal class CardsRepositoryType : TypeReference<CardsRepository>()
