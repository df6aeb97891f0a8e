package dallatro.ranking;

//Class with the ranking information of a guachinche
public class Ranking {
	/**
	 * Every value is kept as a string. RankingAdapter parses rating with Float.valueOf and shows
	 * users as text.
	 */
	String id_guachinche, name_guachinche;
	String users, rating;
	
	public Ranking(String id_guachinche, String name_guachinche, String users, String rating){
		this.id_guachinche = id_guachinche;
		this.name_guachinche = name_guachinche;
		this.users = users;
		this.rating = rating;
	}
	
	//set get for guachinche id
	public String getIdGuachinche() {
		return id_guachinche;
	}
	public void setIdGuachinche(String id_guachinche) {
		this.id_guachinche = id_guachinche;
	}
	
	//set get for guachinche name
	public String getNameGuachinche() {
		return name_guachinche;
	}
	public void setNameGuachinche(String name_guachinche) {
		this.name_guachinche = name_guachinche;
	}
	
	//set get for number of users
	public String getUsers() {
		return users;
	}
	public void setUsers(String users) {
		this.users = users;
	}
	
	//set get for guachinche rating
	public String getRating() {
		return rating;
	}
	public void setRating(String rating) {
		this.rating = rating;
	}
}
