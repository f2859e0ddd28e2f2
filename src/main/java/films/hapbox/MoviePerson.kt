/*
 * Person entry with a role code and an order; the photo path is derived from the id.
 */
package films.hapbox

data class MoviePerson(val id:Long,val name:String,val role:Int,val order:Int) {
    val photo:String get()="https://img${id%4+1}.zonapic.com/images/actor/${id/1000}/$id.jpg"
}
