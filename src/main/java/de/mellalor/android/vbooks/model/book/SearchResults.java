package de.mellalor.android.vbooks.model.book;

import de.mellalor.android.vbooks.infrastructure.utils.Pair;

import java.util.List;
import java.util.Map;

/**
 * Result of a book search: the pages with hits in page order, the hits as (name, page) and the
 * first page per index letter.
 */
public final class SearchResults {

	private final String searchedTerm;
	private final List<ResultPage> resultPages;
	private final List<Pair<String, Integer>> resultsList;
	private final Map<IndexLetter, Integer> index;

	public SearchResults(String searchedTerm, List<ResultPage> resultPages,
			List<Pair<String, Integer>> resultsList, Map<IndexLetter, Integer> index) {
		this.searchedTerm = searchedTerm;
		this.resultPages = resultPages;
		this.resultsList = resultsList;
		this.index = index;
	}

	public String searchedTerm() {
		return searchedTerm;
	}

	public List<ResultPage> resultPages() {
		return resultPages;
	}

	public List<Pair<String, Integer>> resultsList() {
		return resultsList;
	}

	public Map<IndexLetter, Integer> index() {
		return index;
	}
}
