/*
 * Wraps BoardRSSApiService in a Kodein TypeReference subclass, keeping its type.
 */
package pro.theboard.common.home.rss.details

import org.kodein.di.TypeReference

import pro.theboard.network.data.api.BoardRSSApiService

class BoardRssApiServiceTypeReference: TypeReference<BoardRSSApiService>() {}
