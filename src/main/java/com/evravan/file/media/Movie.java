/*
 * Holds metadata for one video title on top of VideoItem: storage and series details, episode and
 * season numbers, external links, trailer data and like counts. It can flatten itself into an
 * Android Parcel and rebuild from one. The Parcel constructor and writeToParcel must handle the
 * same fields in the same order after the superclass part, or every later field is read from the
 * wrong offset. Static helpers reorder or filter a caller's list in place, using nested
 * comparators that read the rating and year from VideoItem.
 */
package com.evravan.file.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Movie extends VideoItem implements Parcelable
{

	private String storageMedium;

	private String programTitle;

	private String seriesTitle;
	private int seasonNr;

	private int episodeCount;

	private int episodeNr;

	private String imdbUrl;

	private String facebookPage;

	private long socialLikes;
	/**
	 * May be null; the Parcel format marks null with length -1, so a null array comes back as null
	 * rather than as an empty array.
	 */
	private String[] socialLikedFriends;

	private int imdbId;

	private int evravanLikes;

	private int evravanDislikes;

	private String trailerUrl;
	private String trailerMimeType;

	public Movie()
	{
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, starting with the VideoItem
	 * part; seasonNr and the two in-app counts come last, after the friends array and page.
	 */
	public Movie(Parcel in)
	{
		super(in);
		storageMedium = in.readString();
		programTitle = in.readString();
		seriesTitle = in.readString();
		episodeCount = in.readInt();
		episodeNr = in.readInt();
		imdbUrl = in.readString();
		socialLikes = in.readLong();
		imdbId = in.readInt();
		trailerUrl = in.readString();
		trailerMimeType = in.readString();
		// A length of -1 leaves the field null, and 0 gives an empty array. The array is allocated
		// first because readStringArray fills an existing array of matching length.
		int friendsLen = in.readInt();
		if (friendsLen >= 0)
		{
			socialLikedFriends = new String[friendsLen];
			in.readStringArray(socialLikedFriends);
		}
		facebookPage = in.readString();
		seasonNr = in.readInt();
		evravanLikes = in.readInt();
		evravanDislikes = in.readInt();
	}

	public String getStorageMedium()
	{
		return storageMedium;
	}

	public void setStorageMedium(String storageMedium)
	{
		this.storageMedium = storageMedium;
	}

	public String getProgramTitle()
	{
		return programTitle;
	}

	public void setProgramTitle(String programTitle)
	{
		this.programTitle = programTitle;
	}

	public String getSeriesTitle()
	{
		return seriesTitle;
	}

	public void setSeriesTitle(String seriesTitle)
	{
		this.seriesTitle = seriesTitle;
	}

	public int getEpisodeCount()
	{
		return episodeCount;
	}

	public void setEpisodeCount(int episodeCount)
	{
		this.episodeCount = episodeCount;
	}

	public int getEpisodeNumber()
	{
		return episodeNr;
	}

	public void setEpisodeNumber(int episodeNumber)
	{
		this.episodeNr = episodeNumber;
	}

	public String getImdbUrl()
	{
		return imdbUrl;
	}

	public void setImdbUrl(String imdbUrl)
	{
		this.imdbUrl = imdbUrl;
	}

	public long getFbLikes()
	{
		return socialLikes;
	}

	public void setFbLikes(long fbLikes)
	{
		this.socialLikes = fbLikes;
	}

	public int getImdbId()
	{
		return imdbId;
	}

	public void setImdbId(int imdbId)
	{
		this.imdbId = imdbId;
	}

	public String getTrailerUrl()
	{
		return trailerUrl;
	}

	public void setTrailerUrl(String trailerUrl)
	{
		this.trailerUrl = trailerUrl;
	}

	public String getTrailerMimeType()
	{
		return trailerMimeType;
	}

	public void setTrailerMimeType(String trailerMimeType)
	{
		this.trailerMimeType = trailerMimeType;
	}

	public String[] getFbFriends()
	{
		return socialLikedFriends;
	}

	public void setFbFriends(String[] fbFriends)
	{
		this.socialLikedFriends = fbFriends;
	}

	public void setSeasonNumber(int seasonNr)
	{
		this.seasonNr = seasonNr;
	}

	public int getSeasonNumber()
	{
		return seasonNr;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{

		// Superclass fields go first, matching super(in) being the first step of the Parcel
		// constructor.
		super.writeToParcel(dest, flags);
		dest.writeString(storageMedium);
		dest.writeString(programTitle);
		dest.writeString(seriesTitle);
		dest.writeInt(episodeCount);
		dest.writeInt(episodeNr);
		dest.writeString(imdbUrl);
		dest.writeLong(socialLikes);
		dest.writeInt(imdbId);
		dest.writeString(trailerUrl);
		dest.writeString(trailerMimeType);
		// Null becomes -1 and no array data follows; this is the marker the constructor checks
		// before reading.
		int friendsLen = socialLikedFriends == null ? -1 : socialLikedFriends.length;
		dest.writeInt(friendsLen);
		if (friendsLen >= 0)
		{
			dest.writeStringArray(socialLikedFriends);
		}
		dest.writeString(facebookPage);
		dest.writeInt(seasonNr);
		dest.writeInt(evravanLikes);
		dest.writeInt(evravanDislikes);

	}

	/**
	 * Android finds this static field by name when rebuilding Movie objects; createFromParcel
	 * delegates to the Parcel constructor.
	 */
	public static final Creator<Movie> CREATOR = new Creator<Movie>()
	{

		@Override
		public Movie[] newArray(int size)
		{
			return new Movie[size];
		}

		@Override
		public Movie createFromParcel(Parcel source)
		{
			return new Movie(source);
		}
	};

	@Override
	public boolean hasInfo()
	{
		// Returns false for a media id of 0 or any negative value.
		return getMediaId() > 0;
	}

	public static enum MoviesSort
	{
		/**
		 * Only the first four values are handled by sortMovies; the rest make it return false.
		 */
		SORT_EVRAVAN_RECOMMENDATIONS, SORT_IMDB_RATING, SORT_IMDB_YEAR, SORT_IMDB_NAME, SORT_LATEST_GREATEST, SORT_GENRES, SORT_TIME_LENGTH
	}

	/**
	 * Sorts the list in place and reports whether the mode was handled. The recommendations and
	 * rating modes both order by generated rating, highest first; year puts the newest first; name
	 * sorts ascending. SORT_LATEST_GREATEST, SORT_GENRES and SORT_TIME_LENGTH reach default, leave
	 * the list untouched and return false.
	 */
	public static boolean sortMovies(ArrayList<Movie> items, MoviesSort sortMode)
	{

		boolean result = true;

		switch (sortMode)
		{
		case SORT_EVRAVAN_RECOMMENDATIONS:
			result = true;
			Collections.sort(items, new SortMoviesByEvravanRating());
			break;
		case SORT_IMDB_RATING:
			result = true;
			Collections.sort(items, new SortMoviesByImdbRating());
			break;
		case SORT_IMDB_YEAR:
			result = true;
			Collections.sort(items, new SortMoviesByYear());

			break;
		case SORT_IMDB_NAME:
			result = true;
			Collections.sort(items, new SortMoviesByName());
			break;
		default:
			result = false;
			break;
		}

		return result;

	}

	/**
	 * Keeps only the movies rated at least minScore and sorts them by year, then rating.
	 */
	public static void getLatestGreatestFromMoviesList(ArrayList<Movie> items, double minScore)
	{
		// Kept movies are gathered separately and then copied back, so the caller's own list
		// object ends up filtered and reordered.
		ArrayList<Movie> greatestItems = new ArrayList<Movie>();
		for (int i = 0; i < items.size(); i++)
		{
			Movie movie = items.get(i);
			// The bound is inclusive: with minScore 7.0 a movie rated exactly 7.0 stays. With
			// minScore 0 or less, unrated movies are kept too, and the comparator moves them to
			// the end.
			if (movie.getGeneratedRating() >= minScore)
			{
				greatestItems.add(movie);
			}
		}
		Collections.sort(greatestItems, new SortMoviesByLatestAndGreatest());
		items.clear();
		items.addAll(greatestItems);
	}

	/**
	 * Generated rating descending, so 8.2 comes before 6.5. Equal ratings compare 0, and
	 * Collections.sort is stable, so such movies keep their earlier relative order.
	 */
	static public class SortMoviesByImdbRating implements Comparator<Movie>
	{

		@Override
		public int compare(Movie thisBox, Movie otherBox)
		{
			double thisRating = thisBox.getGeneratedRating();

			double otherRating = otherBox.getGeneratedRating();

			if (thisRating > otherRating)
			{
				return -1;
			}
			if (thisRating < otherRating)
			{
				return 1;
			}
			else
			{
				return 0;
			}

		}

	}

	/**
	 * Same descending order by generated rating as SortMoviesByImdbRating, written as one
	 * conditional expression.
	 */
	static public class SortMoviesByEvravanRating implements Comparator<Movie>
	{

		@Override
		public int compare(Movie thisBox, Movie otherBox)
		{
			double thisRating = thisBox.getGeneratedRating();
			double otherRating = otherBox.getGeneratedRating();

			return thisRating > otherRating ? -1 : thisRating < otherRating ? 1 : 0;
		}

	}

	/**
	 * Ascending by String.compareTo, which is case-sensitive. A movie with an empty or null title
	 * goes after one with a title. Two such movies compare equal.
	 */
	static public class SortMoviesByName implements Comparator<Movie>
	{

		@Override
		public int compare(Movie thisBox, Movie otherBox)
		{

			int result = 0;

			try
			{
				String thisTitle = thisBox.getTitle();
				String otherTitle = otherBox.getTitle();
				if (TextUtils.isEmpty(thisTitle) || TextUtils.isEmpty(otherTitle))
				{
					// Example: an empty title against "Alien" gives 1 - 0 = 1, and "Alien" against
					// an empty title gives 0 - 1 = -1.
					result = (TextUtils.isEmpty(thisTitle) ? 1 : 0) - (TextUtils.isEmpty(otherTitle) ? 1 : 0);
				}
				else
				{
					// compareTo compares UTF-16 code units, so "Zorro" sorts before "alien"
					// because uppercase letters have lower values.
					result = thisTitle.compareTo(otherTitle);
				}
			}
			catch (NullPointerException e)
			{
				String thisTitle = thisBox.getTitle();
				String otherTitle = otherBox.getTitle();

				if (!TextUtils.isEmpty(otherTitle) && TextUtils.isEmpty(thisTitle))
				{
					result = 1;
				}
				else if (TextUtils.isEmpty(otherTitle) && !TextUtils.isEmpty(thisTitle))
				{
					result = -1;
				}
			}

			return result;
		}

	}

	static public class SortMoviesByYear implements Comparator<Movie>
	{

		@Override
		public int compare(Movie thisBox, Movie otherBox)
		{
			// Newest year first: 2015 comes before 1999, and equal years compare 0.
			int thisYear = thisBox.getYear();
			int otherYear = otherBox.getYear();

			if (thisYear > otherYear)
			{
				return -1;
			}
			if (thisYear < otherYear)
			{
				return 1;
			}
			else
			{
				return 0;
			}

		}

	}

	/**
	 * Movies with a generated rating of exactly 0 go after those with a positive rating. Otherwise
	 * movies are ordered by year, newest first, and ties are broken by rating, highest first.
	 */
	static public class SortMoviesByLatestAndGreatest implements Comparator<Movie>
	{

		@Override
		public int compare(Movie thisMovie, Movie otherMovie)
		{
			int result = 0;
			try
			{
				// Two zero ratings, or any negative rating, fail both checks and fall through to
				// the year comparison.
				if (thisMovie.getGeneratedRating() == 0 && otherMovie.getGeneratedRating() > 0)
				{
					result = 1;
				}
				else if (thisMovie.getGeneratedRating() > 0 && otherMovie.getGeneratedRating() == 0)
				{
					result = -1;
				}
				else
				{
					double thisRating = thisMovie.getGeneratedRating();
					double otherRating = otherMovie.getGeneratedRating();
					int thisYear = thisMovie.getYear();
					int otherYear = otherMovie.getYear();

					// Year outranks rating: a 2010 movie rated 9.0 against a 2014 movie rated 6.0
					// gives 1, so the 2014 movie comes first.
					if (thisYear > otherYear)
					{
						result = -1;
					}
					else if (thisYear < otherYear)
					{
						result = 1;
					}
					else
					{
						// years are equal
						if (thisRating > otherRating)
						{
							result = -1;
						}
						else if (thisRating < otherRating)
						{
							result = 1;
						}
					}
				}
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace();
			}
			return result;
		}

	}

	public void setFbPage(String facebookPage)
	{
		this.facebookPage = facebookPage;
	}

	public String getFbPage()
	{
		return facebookPage;
	}

	public void setEvravanLikes(int evravanLikes)
	{
		this.evravanLikes = evravanLikes;
	}

	public int getEvravanLikes()
	{
		return evravanLikes;
	}

	public void setEvravanDislikes(int evravanDislikes)
	{
		this.evravanDislikes = evravanDislikes;
	}

	public int getEvravanDislikes()
	{
		return evravanDislikes;
	}
}
