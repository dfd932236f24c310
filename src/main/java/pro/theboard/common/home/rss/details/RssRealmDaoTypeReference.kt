/*
 * Wraps RssRealmDAO in a Kodein TypeReference subclass, keeping its type.
 */
package pro.theboard.common.home.rss.details

import org.kodein.di.TypeReference

import pro.theboard.storage.db.dao.RssRealmDAO

class RssRealmDaoTypeReference: TypeReference<RssRealmDAO>() {}
