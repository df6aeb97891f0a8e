/*
 * Immutable value holder for one comment: the constructor stores five strings and each getter
 * returns one as given, with no checks, so empty or null values pass through and the rating and
 * date remain text.
 */
package dallatro.comments;

//Class with the information of a user's comment about a guachinche
public class Comment {
	private String user_name, user_email, date, content, rating_stars;

	public Comment(String user_name, String user_email, String date, String content, String rating_stars) {
		this.user_name = user_name;
		this.user_email = user_email;
		this.date = date;
		this.content = content;
		this.rating_stars = rating_stars;
	}

	public String getUserName() {
		return user_name;
	}

	public String getUserEmail() {
		return user_email;
	}

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}

	public String getRatingStars() {
		return rating_stars;
	}
}
