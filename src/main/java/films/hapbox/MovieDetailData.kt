/*
 * Holds a film's detail-page fields and builds them from one JSON record. parse reads the people
 * and relation arrays, which the record stores as JSON text. It keeps only named people with
 * positive ids, and only numeric relation ids that point at some other movie. Every other field
 * falls back to a default when its key is missing.
 */
package films.hapbox

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class MovieDetailData(
    val film:Film,
    val original:String="",
    val minutes:Int=0,
    val age:Int?=null,
    val zonaRating:Double=0.0,
    val imdbRating:Double=0.0,
    val backdropId:Long=0,
    val premiereWorld:String="",
    val premiereRussia:String="",
    val people:List<MoviePerson> = emptyList(),
    val relations:List<MovieRelation> = emptyList()
) {
    /**
     * Empty when there is no positive id. Otherwise the host index is id mod 4 plus 1 and the
     * folder is id/1000; for example, 123456 gives host 1 and folder 123.
     */
    val backdrop:String
        get() = if (backdropId <= 0) "" else "https://img${backdropId%4+1}.zonapic.com/images/backdrop_1280/${backdropId/1000}/$backdropId.jpg"


    companion object {
        /**
         * The field holds array text rather than an array. A missing field parses as an empty
         * array, and unparsable text yields an empty array instead of throwing.
         */
        private fun arr(o:JSONObject, name:String):JSONArray = runCatching { JSONArray(o.optString(name,"[]")) }.getOrElse { JSONArray() }
        @Throws(JSONException::class)
        fun parse(o:JSONObject, api:ZonaCatalog):MovieDetailData {
            val personArr = arr(o,"persons")
            // A blank name falls back to the English name. Entries whose id is not positive, or
            // whose name is still blank, are dropped.
            val persons = (0 until personArr.length()).mapNotNull { i -> personArr.optJSONObject(i)?.let { x -> MoviePerson(x.optLong("i"),x.optString("name").ifBlank{x.optString("name_eng")},x.optInt("r"),x.optInt("o")).takeIf{it.id>0&&it.name.isNotBlank()} } }
            val relArr = arr(o,"rels")
            // Relations list both sides; take the id of the other movie, numeric ids only
            val rels = (0 until relArr.length()).mapNotNull { i -> relArr.optJSONObject(i)?.let { x -> val self=o.getString("id"); val raw=x.optString(if(x.optString("rmi")==self)"mi" else "rmi"); raw.takeIf{it.isNotBlank()&&it!=self&&it.all(Char::isDigit)}?.let{MovieRelation("zona:$it",kotlin.math.abs(x.optInt("r")),x.optInt("p"))} } }
            // min_age becomes null when the key is absent, so an unknown age stays distinct from
            // zero.
            return MovieDetailData(api.filmRecord(o),o.optString("name_original").ifBlank{o.optString("name_eng")},o.optInt("runtime"),o.takeIf{it.has("min_age")}?.optInt("min_age"),o.optDouble("rating",0.0),o.optDouble("rating_imdb",0.0),o.optLong("backdrop_id"),o.optString("release_date_int"),o.optString("release_date_rus"),persons,rels)
        }
    }
}
