/*
 * Common contract so any validator can be checked through isValid.
 */
package pro.theboard.utils.validation

interface BaseValidator{
    fun isValid() : Boolean
}
