/*
 * Link to another movie: its prefixed id, relation kind and order.
 */
package films.hapbox

data class MovieRelation(val id:String,val kind:Int,val order:Int)
