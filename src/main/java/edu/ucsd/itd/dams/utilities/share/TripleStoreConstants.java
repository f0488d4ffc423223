/*
 * Holds the shared string constants for working with an RDF triple store: namespace base URIs with
 * their short prefixes, ARK identifiers used as collection IDs and predicate names, and ready-made
 * SPARQL query text. Every query declares the prefix ns for the ARK base, so ns: followed by an
 * ARK constant's value names the full predicate IRI. Many queries contain upper-case placeholder
 * tokens such as COLLECTION_ID or THIS_PREDICATE that must be replaced with real text before a
 * query is sent. The class has no state and runs nothing.
 */
package edu.ucsd.itd.dams.utilities.share;

/**
 * Every field is a static final String with a constant initializer, so Java inlines the values
 * into the classes that read them. After changing a value, recompile those classes as well.
 */
public class TripleStoreConstants {

	//RDF XML Namespaces
	public static final String DC_BASE = "http://purl.org/dc/elements/1.1/";
	public static final String RDFS_BASE = "http://www.w3.org/2000/01/rdf-schema#";
	public static final String RDF_BASE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	/**
	 * Each base URI here pairs with the prefix of the same name further down, for example DC_BASE
	 * with NAMESPACE_DC.
	 */
	public static final String XDRE_BASE = "http://libraries.ucsd.edu/ark:/20775/bb3448106g/xdre.rdf#";

	//Collection ARKs
	public static final String COLLECTION_ARCHIVE = "bb06151725";
	public static final String COLLECTION_CALLTOARMS = "bb81921606";
	public static final String COLLECTION_DENNY = "bb3209061j";
	public static final String COLLECTION_DAR = "bb8738126n";
	public static final String COLLECTION_DRSUESSADVERTISINGARTWORK = "bb5803069w";
	public static final String COLLECTION_DRSUESSMAGAZINEART = "bb7987344b";
	public static final String COLLECTION_DRSUESSWENTTOWAR = "bb7065744f";
	public static final String COLLECTION_MOVINGIMAGES = "bb3550355p";
	public static final String COLLECTION_HANNAHWEINER = "bb83969426";
	public static final String COLLECTION_SCHEFFLER = "bb3072673t";
	public static final String COLLECTION_BAJAHC = "bb91137566";
	public static final String COLLECTION_BAJAHG = "bb17075497";
	public static final String COLLECTION_BAJAMM = "bb0410607v";
	public static final String COLLECTION_KEESING = "bb6110239c";
	/**
	 * This is the same value as COLLECTION_ARCHIVE, so code cannot tell the two collections apart
	 * by this ID.
	 */
	public static final String COLLECTION_SIO = COLLECTION_ARCHIVE;
	public static final String COLLECTION_SHOTSOFWAR = "bb3209056n";
	public static final String COLLECTION_SPANISHMEMORY = "bb73048049";
	public static final String COLLECTION_LAMBERT = "bb0785910t";
	public static final String COLLECTION_ALTACALIFORNIA = "bb3994052b";
	public static final String COLLECTION_ETD = "bb0956474h";
	public static final String COLLECTION_VRC = "bb2253416m";
	public static final String COLLECTION_SPANISHPOSTERS = "bb45059948";
	
	public static final String TRIPLESTORE_SYNC = "bb0069307r";
	public static final String TRIPLESTORE_DATE = "bb1366247b";
	public static final String NODEID = "nodeID";

	//namespace prefixes
	public static final String NAMESPACE_DC = "dc:";
	/**
	 * Each prefix includes its trailing colon, so a local name can be appended directly.
	 */
	public static final String NAMESPACE_RDFS = "rdfs:";
	public static final String NAMESPACE_RDF = "rdf:";
	public static final String NAMESPACE_XDRE = "xdre:";

	public static final String ARK_URL_PREFIX = "http://libraries.ucsd.edu/ark:/20775/";

	public static final String ARK_PREFIX = "20775";
	/**
	 * This is the same declaration as SPARQL_NS_PREFIX but without the trailing space.
	 */
	public static final String PREFIX = "PREFIX ns: <http://libraries.ucsd.edu/ark:/" + ARK_PREFIX + "/>";

	//Auxiliary arks
	public static final String FLICKR_TICKETID_ARK = "bb3106818r";
	public static final String FILELOCATION_ARK = "bb4472002x";
	public static final String ARKSETTING_ARK = "bb3209192z";
	public static final String MODS_TITLEINFO_ARK = "bb9523094q";
	public static final String MODS_TITLE_ARK = "bb72705143";
	public static final String COLLECTION_APPROVED_ARK = "bb5700682b";
	public static final String AGFC1_ARK = "bb5461636n";
	public static final String AGFC2_ARK = "bb4164697z";
	public static final String AGFC3_ARK = "bb2867755g";
	public static final String CDL_ACCESS_GROUP_ID_ARK = "bb1331908v";

	//xdre:
	public static final String CDL_CREATED_ARK = "bb1741465q";
	public static final String CDL_UPDATED_ARK = "bb9079420q";
	public static final String CHECKSUM_SRB_ARK = "bb0444526n";
	public static final String CHECKSUM_VALIDATED_ARK = "bb72705253";
	public static final String COLLECTION_TYPE_ARK = "bb6758574z";
	public static final String COMPLEX_OBJECT_COUNT_ARK = "bb0239751d";

	public static final String METADATA_COMPLETED_ARK = "bb33455741";
	public static final String METADATA_UPDATED_ARK = "bb5359370q";
	public static final String SRB_SYNCHRONIZED_ARK = "bb65537921";
	public static final String SRB_RESYNCHRONIZED_ARK = "bb0683574t";


	public static final String DERIVATIVE1_CACHED_ARK = "bb8123779s";
	public static final String DERIVATIVE1_CACHED_UPDATED_ARK = "bb78507416";


	public static final String DERIVATIVE2_CACHED_ARK = "bb5290991b";
	public static final String DERIVATIVE2_CACHED_UPDATED_ARK = "bb65538024";

	public static final String DERIVATIVE3A_CACHED_ARK = "bb71683468";
	public static final String DERIVATIVE3A_CACHED_UPDATED_ARK = "bb5871409m";
	public static final String DERIVATIVE3A_CREATED_ARK = "bb97280971";
	public static final String DERIVATIVE3A_UPDATED_ARK = "bb8431159q";

	public static final String DERIVATIVE2A_CACHED_ARK = "bb74413873";
	public static final String DERIVATIVE2A_CACHED_UPDATED_ARK = "bb6144445g";
	public static final String DERIVATIVE2A_CREATED_ARK = "bb0035177f";
	public static final String DERIVATIVE2A_UPDATED_ARK = "bb8738330x";

	public static final String DERIVATIVE1_CREATED_ARK="bb26971049";
	public static final String DERIVATIVE2_CREATED_ARK="bb59394532";
	public static final String DERIVATIVE1_UPDATED_ARK="bb42670928";
	public static final String DERIVATIVE2_UPDATED_ARK="bb29701496";

	public static final String SOLR_INDEXED_ARK = "bb1229513j";
	public static final String SOLR_INDEXED_UPDATED_ARK = "bb80896546";


	public static final String METS_CREATED_ARK = "bb8192035w";
	public static final String METS_UPDATED_ARK = "bb0376269d";
	public static final String JSON_CREATED_ARK = "bb6349164b";
	public static final String JSON_UPDATED_ARK = "bb5052225h";
	public static final String JSON_CACHED_ARK = "bb37894168";
	public static final String JSON_CACHED_UPDATED_ARK = "bb2492477t";
	public static final String TRIPLESTORE_EXPECTED_ARK = "bb4574469d";

	public static final String BIB_NUMBER_ARK = "bb2458196w";

	public static final String PRE_FORMATNAME_ARK = "bb37551253";

	/**
	 * This holds the same value as PRE_MESSAGEDIGEST_ARK below, so the two names can be used
	 * interchangeably.
	 */
	public static final String PRE_MESSAGE_DIGEST_ARK = "bb11953778";

	/**
	 * The children query uses this value as its ns:bb1502546x predicate, linking a parent subject
	 * to each of its item subjects.
	 */
	public static final String RDF_HAS_ITEM_ARK = "bb1502546x";
	public static final String ITEM_OF_ARK = "bb2560794z";
	public static final String PASDISPLAY_ARK = "bb00693046";
	public static final String PASUICOMPONENT_ARK = "bb2321883m";

	public static final String RDF_XML_CREATED_ARK = "bb68268426";
	public static final String RDF_XML_UPDATED_ARK = "bb1673209m";
	public static final String LOCAL_FILE_NAME_ARK = "bb50179366";
	/**
	 * The queries test this value as the predicate ns:bb98644023, against a quoted category such
	 * as 'bb36527497', the value of COLLECTION_ARK.
	 */
	public static final String CATEGORY_ARK = "bb98644023";
	public static final String FILE_PATH_ARK = "bb9762023m";
	public static final String CHECKSUM_MD5_ARK = "bb9864393h";
	public static final String CHECKSUM_SHA1_ARK = "bb11612441";
	public static final String PRE_SIZE_ARK = "bb9898527w";
	public static final String PRE_DATECREATEDBYAPPLICATION_ARK = "bb8601585f";

	public static final String PRE_FORMATVERSION_ARK = "bb2458187x";
	public static final String PRE_MESSAGEDIGEST_ARK = "bb11953778";
	public static final String MODS_NOTE_ARK = "bb0819944p";
	public static final String MODS_TYPE_ARK = "bb4267087c";

	public static final String ARK_PRE_RIGHTSSTATEMENTS = "bb74755208";
	public static final String ARK_PRE_COPYRIGHTINFORMATION = "bb49157703";
	public static final String ARK_PRE_COPYRIGHTSTATUS = "bb3618830h";
	public static final String ARK_PRE_RESTRICTION = "bb2765583t";
	public static final String ARK_PRE_RIGHTSGRANTED = "bb35505673";
	public static final String ARK_PRE_ACT = "bb48475051";
	public static final String ARK_PRE_TERMSOFGRANT = "bb1468642q";
	public static final String ARK_PRE_STARTDATE = "bb0171701v";
	public static final String ARK_PRE_ENDDATE = "bb8874851v";
	public static final String ARK_PRE_RIGHTSGRANTEDNOTE = "bb3926104k";

	/**
	 * In the queries this value appears as ns:bb3652744n, the predicate that supplies ?title or
	 * ?object.
	 */
	public static final String TITLE_ARK = "bb3652744n";
	public static final String COLLECTION_ARK = "bb36527497";
	public static final String COLLECTION_NAME_ARK = "bb26288486";
	public static final String COLLECTION_STATUS_ARK = "bb0922605r";

	public static final String TAG_ARK = "bb1878196q";
	public static final String XDRE_NOTE_ARK = "bb4096648p";
	public static final String CREATED_DATE_ARK = "bb8158034b";
	public static final String CREATED_BY_ARK = "bb94549740";
	public static final String DATA_RATE_ARK = "bb5700695c";
	public static final String RDF_VALUE_ARK = "bb5564025j";
	public static final String MODS_IDENTIFIER_ARK = "bb0717553p";
	public static final String MODS_TITLEINFO_TITLE_ARK = "bb82261544";
	
	public static final String UPDATED_FLAG = "bb89430486";
	public static final String DEFAULT_TRIPLESTORE_ARK = "bb62128884";

	
	public static final String SUPPRESS_ARK = "bb9045684s";

	/**
	 * This concatenates to ARK_URL_PREFIX followed by CATEGORY_ARK, so it is the full IRI behind
	 * ns:bb98644023 in the queries.
	 */
	public static final String UNIVERSIAL_PREDICATE = "http://libraries.ucsd.edu/ark:/" + ARK_PREFIX + "/" + CATEGORY_ARK;
	/**
	 * This equals DC_BASE + "title".
	 */
	public static final String KB_UNIVERSIAL_PREDICATE = "http://purl.org/dc/elements/1.1/title";



	///////////////////////////TRIPLESTORE LOOKUP QUERIES     /////////////////////////////////////////
	public static final String SPARQL_NS_PREFIX="PREFIX ns: <http://libraries.ucsd.edu/ark:/"+TripleStoreConstants.ARK_PREFIX+"/> ";
	/**
	 * The text is identical to SPARQL_NS_PREFIX. The trailing space in both lets a SELECT clause
	 * be appended without its own separator.
	 */
	public static final String SPARQL_NS_PREFIX_GROUP_ACCESS="PREFIX ns: <http://libraries.ucsd.edu/ark:/"+TripleStoreConstants.ARK_PREFIX+"/> ";
	
	/**
	 * The third UNION branch does not bind ?title, so some rows come back with an empty title. A
	 * subject matching more than one branch is returned once per branch, because there is no
	 * DISTINCT. The ns:bb0239751d predicate matches the value of COMPLEX_OBJECT_COUNT_ARK.
	 */
	public static final String LOOKUP_COLLECTIONS_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX+ "SELECT ?subject ?title WHERE {"
			+ "{?subject ns:bb98644023 'bb36527497' . ?subject ns:bb3652744n ?title} "
			+ "UNION {?subject ns:bb0239751d ?object . ?subject ns:bb3652744n ?title} "
			+ "UNION {?subject ns:bb0239751d ?object}} order by ?subject ?title";
	/**
	 * This keeps only the first branch of LOOKUP_COLLECTIONS_SPARQL, so every row has a title and
	 * only subjects in the COLLECTION_ARK category appear.
	 */
	public static final String LOOKUP_COLLECTIONS_ONLY_SPARQL =	TripleStoreConstants.SPARQL_NS_PREFIX+ "SELECT ?subject ?title WHERE {?subject ns:bb98644023 'bb36527497' . ?subject ns:bb3652744n ?title}";

	public static final String SOLR_NS_SUBJECT_SPARCQL ="PREFIX  ns:  <http://libraries.ucsd.edu/ark:/20775/> "
														+ "SELECT DISTINCT ?subject ?object "
														+ "WHERE { {?subject ns:bb3652744n ?object . ?subject ns:bb98644023 'bb1093000r'} "
														+ "UNION {?subject ns:bb26288486 ?object}} order by ?object";
	/**
	 * ?predicate is left free while ?object is shared with a fixed-predicate pattern. Each branch
	 * therefore returns every triple of a collection subject whose object equals that subject's
	 * title, display value, rights statement or suppress value. These are, in order, TITLE_ARK,
	 * PASDISPLAY_ARK, ARK_PRE_RIGHTSSTATEMENTS and SUPPRESS_ARK.
	 */
	public static final String SOLR_COLLECTION_DATA_SPARCQL ="PREFIX  ns:  <http://libraries.ucsd.edu/ark:/20775/> "
															+ "SELECT DISTINCT ?subject ?predicate ?object "
															+ "WHERE {{?subject ?predicate ?object . ?subject ns:bb98644023 'bb36527497' . ?subject ns:bb3652744n ?object} "
															+ "UNION {?subject ?predicate ?object . ?subject ns:bb98644023 'bb36527497' " 
															+ ". ?subject ns:bb00693046 ?object} "
															+ "UNION {?subject ?predicate ?object . ?subject ns:bb98644023 'bb36527497' . " 
															+ "?subject ns:bb74755208 ?object} "
															+ "UNION {?subject ?predicate ?object . ?subject ns:bb98644023 'bb36527497' . " 
															+ "?subject ns:bb9045684s ?object}} "
															+ "order by ?subject ?predicate";
	/**
	 * Rows come only from subjects whose category is the literal 'libGroup', and such a subject
	 * needs both a group id and a title to appear.
	 */
	public static final String LOOKUP_GROUPIDS_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + 
			"SELECT ?subject ?gid ?title WHERE {" +
	"?subject ns:bb2389934r ?gid . " +  "?subject ns:bb3652744n ?title . " +
	"?subject ns:bb98644023 'libGroup'}";

	public static final String LOOKUP_NAMESPACES_ONLY_SPARCQL =	"PREFIX  ns:  <http://libraries.ucsd.edu/ark:/20775/> " + 
	"SELECT DISTINCT ?subject ?object WHERE {?subject ns:bb3652744n ?object . " +
	"?subject ns:bb98644023 'bb1093000r'} order by ?object";

	/**
	 * PARENT_SUBJECT sits after ns:, so the replacement must be a bare ARK. ?title is read from
	 * the parent rather than from the child, so every row repeats the parent's title next to a
	 * different child.
	 */
	public static final String LOOKUP_CHILDREN_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + 
			"SELECT ?subject ?title WHERE {ns:PARENT_SUBJECT ns:bb1502546x ?subject . " +
	"ns:PARENT_SUBJECT ns:bb3652744n ?title}";

	/**
	 * None of the three placeholders carries a prefix, so each replacement must be a complete
	 * SPARQL term, for example ns:bb3652744n or a ?variable.
	 */
	public static final String LOOKUP_TRIPLES_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + 
			"SELECT ?subject ?predicate ?object WHERE {THIS_SUBJECT " +
			 "THIS_PREDICATE THIS_OBJECT}";

	////COLLECTION INFO
	public static final String LOOKUP_COLLECTION_ATTRIBUTES_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + "SELECT ?subject ?object WHERE {?subject ns:bb98644023 'COLLECTION_ID' . ?subject THIS_PREDICATE ?object}";
	/**
	 * The regex is anchored with ^ and ends in a space, so a subject matches only when its value
	 * starts with the collection ID followed by a space. Any regex metacharacters in the
	 * substituted ID take effect as regex.
	 */
	public static final String COUNT_COLLECTION_TAGS_SPARQL_ALT = TripleStoreConstants.SPARQL_NS_PREFIX + "SELECT DISTINCT ?subject WHERE { ?subject THIS_PREDICATE ?timestamp FILTER regex(?timestamp, \"^COLLECTION_ID \") }";
	/**
	 * This selects the same values as the ALT count query above, but returns them with the
	 * timestamps in ascending order.
	 */
	public static final String COLLECTION_STATUS_SPARQL_ALT = TripleStoreConstants.SPARQL_NS_PREFIX + "SELECT ?subject ?timestamp WHERE { ?subject THIS_PREDICATE ?timestamp FILTER regex(?timestamp, \"^COLLECTION_ID \") } ORDER BY ?timestamp";
	/**
	 * Unlike the ALT form, this ties subjects to the collection through the category triple, not
	 * through a prefix on the value.
	 */
	public static final String COLLECTION_STATUS_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + "SELECT DISTINCT ?subject ?timestamp WHERE {?subject ns:bb98644023 'COLLECTION_ID' . ?subject THIS_PREDICATE  ?timestamp} ORDER BY ?timestamp";
	/**
	 * Here COLLECTION_ID is not wrapped in quotes, unlike the queries around it, so the
	 * substituted text must bring its own quotes or be a full term.
	 */
	public static final String COUNT_COLLECTION_TAGS_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + "SELECT DISTINCT ?subject WHERE {?subject ns:bb98644023 COLLECTION_ID . ?subject THIS_PREDICATE  ?object}";
	/**
	 * Both bounds are inclusive and are compared against ?subject, so the replacements must be
	 * terms comparable with the subject values.
	 */
	public static final String COUNT_COMPLEX_OBJECT_TAGS_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + "SELECT ?subject WHERE {?subject THIS_PREDICATE ?object filter(?subject >= LOWER_SUBJECT_BOUND && ?subject <= HIGHER_SUBJECT_BOUND)}";
	

	////AGG
	public static final String LOOKUP_EMBARGOED_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + 
			"SELECT ?subject WHERE {?subject ns:bb98644023 'COLLECTION_ID' . ?subject ns:bb74755208 ?object . ?object ns:bb35505673 ?obj . " +
			"?obj ns:bb1468642q ?o . ?obj ns:bb2765583t ?ob . FILTER regex (?ob, \"Display currently prohibited.\")}";
	/**
	 * This is the restricted query: it follows the chain rights statements to rights granted to
	 * restriction (ARK_PRE_RIGHTSSTATEMENTS, ARK_PRE_RIGHTSGRANTED, ARK_PRE_RESTRICTION). The
	 * embargoed query above it also requires a terms-of-grant value, so its matches are a subset
	 * of these. The regex is unanchored and its dot matches any character.
	 */
	public static final String LOOKUP_RESTRICTED_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + 
			"SELECT ?subject WHERE {?subject ns:bb98644023 'COLLECTION_ID' . ?subject ns:bb74755208 ?object . ?object ns:bb35505673 ?obj . " +
			"?obj ns:bb2765583t ?o . FILTER regex (?o, \"Display currently prohibited.\")}";

	/**
	 * The note must have the type 'Note', and the pattern can match anywhere inside the note
	 * value, since it is not anchored.
	 */
	public static final String LOOKUP_CULTURALLYSENSITIVE_SPARQL = TripleStoreConstants.SPARQL_NS_PREFIX + 
			"SELECT ?subject WHERE {?subject ns:bb98644023 'COLLECTION_ID' . " +
			"?subject ns:bb0819944p ?object . ?object ns:bb4267087c 'Note' . ?object ns:bb5564025j ?o . FILTER regex (?o, \"Culturally sensitive content: \")}";

	/**
	 * This is the union of three category literals, the last being COLLECTION_ARK. A subject that
	 * has several titles yields one row per title.
	 */
	public static final String NS_SUBJECT_SPARCQL = "PREFIX  ns:  <http://libraries.ucsd.edu/ark:/20775/> " + 
		"SELECT  ?subject ?object "	+ 
		"WHERE   { {?subject ns:bb3652744n ?object . ?subject ns:bb98644023 'bb1093000r'} "	+ 
		"UNION {?subject ns:bb3652744n ?object . ?subject ns:bb98644023 'bb23558110'} "	+ 
		"UNION {?subject ns:bb3652744n ?object . ?subject ns:bb98644023 'bb36527497'}}";

	/**
	 * This returns every subject in the COLLECTION_ARK category, whether or not it has a title.
	 */
	public static final String COLLECTION_IDS_SPARCQL = "PREFIX  ns:  <http://libraries.ucsd.edu/ark:/20775/> " + 
			"SELECT  ?subject "	+
	 		"WHERE   {?subject ns:bb98644023 'bb36527497'}";

	/**
	 * FILE_NAME is replaced inside quotes and must match the stored value exactly. The
	 * ns:bb50179366 predicate is LOCAL_FILE_NAME_ARK.
	 */
	public static final String LOOKUP_SUBJECT_WITH_FILENAME_SPARCQL = "PREFIX  ns:  <http://libraries.ucsd.edu/ark:/20775/>" + 
			"SELECT ?subject WHERE {?subject ns:bb98644023 'COLLECTION_ID' . " + 
			"?subject ns:bb50179366 'FILE_NAME'}";

	/**
	 * This reaches the title in two hops: from the subject through MODS_TITLEINFO_ARK to a node,
	 * then through MODS_TITLE_ARK to the title text. SUBJECT_ID follows ns:, so the replacement is
	 * a bare ARK.
	 */
	public static final String LOOKUP_SUBJECT_TITLE_SPARCQL = "PREFIX  ns:  <http://libraries.ucsd.edu/ark:/20775/>" + 
			"SELECT ?title WHERE {ns:SUBJECT_ID ns:bb9523094q ?object . " +
			"?object ns:bb72705143 ?title}";

}
