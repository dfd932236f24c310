// Stand-in for Realm (not served here): marks the primary-key field of a model; the in-memory store
// reads it by reflection so copyToRealmOrUpdate can replace the object with the same key.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
