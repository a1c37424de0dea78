/*
 * Declares the schema of a set of protocol buffer messages as shared ProtoBufType constants, built
 * when the class loads. Each constant is first created empty, and then one static initializer
 * fills in every type's fields through chained addElement calls. Each call gives a type code, a
 * field tag, and either a default value or a nested message type. Because nested fields point at
 * the same constant objects, a type can name another whose fields are added further down, as SCORE
 * does with SCORE_FACTOR.
 */
package com.google.android.apps.genie.geniewidget.openmeteo.proto;

import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

/** Message type definitions for generated class */
public class GenieServiceMessageTypes {


/**
 * The references are final, but the type objects themselves are shared by every user and are
 * filled in only by the static block below, so they are complete once class initialization
 * finishes.
 */
public static final ProtoBufType EVENT_ID = new ProtoBufType();
public static final ProtoBufType GENIE_LOG_REQUEST = new ProtoBufType();
public static final ProtoBufType GENIE_REQUEST = new ProtoBufType();
public static final ProtoBufType CONFIG = new ProtoBufType();
public static final ProtoBufType LOCATION = new ProtoBufType();
public static final ProtoBufType SCORE = new ProtoBufType();
public static final ProtoBufType SCORE_FACTOR = new ProtoBufType();
public static final ProtoBufType GENIE_RESPONSE = new ProtoBufType();
public static final ProtoBufType CLIENT_SEARCH_PRIORITY = new ProtoBufType();
/**
 * No elements are added to EMPTY_MESSAGE anywhere in the static block, so it declares a message
 * with no fields.
 */
public static final ProtoBufType EMPTY_MESSAGE = new ProtoBufType();
public static final ProtoBufType GENIE_ENTRY = new ProtoBufType();
public static final ProtoBufType WEATHER_CONFIG = new ProtoBufType();
public static final ProtoBufType NEWS_CONFIG = new ProtoBufType();
public static final ProtoBufType NEWS_STORY = new ProtoBufType();
public static final ProtoBufType WEATHER_CONDITION = new ProtoBufType();
public static final ProtoBufType WEATHER_FORECAST = new ProtoBufType();
public static final ProtoBufType RED_PIN_SEARCH = new ProtoBufType();
public static final ProtoBufType CLIENT_CATEGORY = new ProtoBufType();
public static final ProtoBufType LOCAL_BUSINESS_AD = new ProtoBufType();
public static final ProtoBufType LOCAL_BUSINESS_LISTING = new ProtoBufType();
public static final ProtoBufType SUGGESTION = new ProtoBufType();
public static final ProtoBufType FRIEND = new ProtoBufType();
public static final ProtoBufType ONEBOX_RESULT_VALUE = new ProtoBufType();
public static final ProtoBufType RENDERED_ONEBOX_RESULT = new ProtoBufType();
public static final ProtoBufType ONEBOX_RESULT = new ProtoBufType();
public static final ProtoBufType SEARCH_HISTORY = new ProtoBufType();
public static final ProtoBufType CALENDAR_EVENT = new ProtoBufType();
public static final ProtoBufType ZEITGEIST = new ProtoBufType();
public static final ProtoBufType UPDATE = new ProtoBufType();

// elements are added after all types exist, so types can refer to each other
static {
  // In each chain the second argument is a field tag that is distinct within its type, the first
  // is a type code passed through as given, and the third is null where the field has neither a
  // default nor a nested type.
  EVENT_ID
    .addElement(275, 1, null)
    .addElement(279, 2, null)
    .addElement(279, 3, null);
  // Field 9 is the only field here with a default, a Long of 10. Field 2 embeds an EVENT_ID, the
  // same type that GENIE_RESPONSE carries in its own field 2.
  GENIE_LOG_REQUEST
    .addElement(539, 2, EVENT_ID)
    .addElement(533, 3, null)
    .addElement(533, 4, null)
    .addElement(533, 5, null)
    .addElement(540, 6, null)
    .addElement(533, 8, null)
    .addElement(533, 9, new Long(10L))
    .addElement(533, 10, null);
  // Tags run from 1 to 55 with gaps at 5, 9 to 25, 41, 42 and 48, and undeclared tags are not part
  // of this schema. Boolean defaults use the shared ProtoBuf.FALSE and ProtoBuf.TRUE objects;
  // field 51 is the only one defaulting to TRUE, and field 50 defaults to 0.
  GENIE_REQUEST
    .addElement(539, 1, LOCATION)
    .addElement(540, 2, null)
    .addElement(540, 3, null)
    .addElement(540, 4, null)
    .addElement(539, 6, CONFIG)
    .addElement(540, 7, null)
    .addElement(533, 8, null)
    .addElement(529, 26, null)
    .addElement(529, 27, null)
    .addElement(529, 28, null)
    .addElement(529, 29, null)
    .addElement(529, 30, null)
    .addElement(533, 31, null)
    .addElement(540, 32, null)
    .addElement(540, 33, null)
    .addElement(533, 34, null)
    .addElement(533, 35, null)
    .addElement(536, 36, ProtoBuf.FALSE)
    .addElement(536, 37, ProtoBuf.FALSE)
    .addElement(536, 38, ProtoBuf.FALSE)
    .addElement(536, 39, ProtoBuf.FALSE)
    .addElement(536, 40, ProtoBuf.FALSE)
    .addElement(539, 43, WEATHER_CONFIG)
    .addElement(539, 44, NEWS_CONFIG)
    .addElement(533, 45, null)
    .addElement(536, 46, ProtoBuf.FALSE)
    .addElement(536, 47, ProtoBuf.FALSE)
    .addElement(536, 49, ProtoBuf.FALSE)
    .addElement(530, 50, new Long(0L))
    .addElement(536, 51, ProtoBuf.TRUE)
    .addElement(536, 52, ProtoBuf.FALSE)
    .addElement(536, 53, ProtoBuf.FALSE)
    .addElement(540, 54, null)
    .addElement(540, 55, null);
  // Twenty fields, tagged 1 through 20, all share one type code and none has a default.
  CONFIG
    .addElement(536, 1, null)
    .addElement(536, 2, null)
    .addElement(536, 3, null)
    .addElement(536, 4, null)
    .addElement(536, 5, null)
    .addElement(536, 6, null)
    .addElement(536, 7, null)
    .addElement(536, 8, null)
    .addElement(536, 9, null)
    .addElement(536, 10, null)
    .addElement(536, 11, null)
    .addElement(536, 12, null)
    .addElement(536, 13, null)
    .addElement(536, 14, null)
    .addElement(536, 15, null)
    .addElement(536, 16, null)
    .addElement(536, 17, null)
    .addElement(536, 18, null)
    .addElement(536, 19, null)
    .addElement(536, 20, null);
  // LOCATION is nested by GENIE_REQUEST, LOCAL_BUSINESS_LISTING, FRIEND and UPDATE, so changing
  // its fields changes all four messages.
  LOCATION
    .addElement(529, 1, null)
    .addElement(529, 2, null)
    .addElement(529, 3, null);
  // Code 1051 here, like 539 elsewhere, is paired with a nested message type, and these are the
  // only two codes given one in this file.
  SCORE
    .addElement(533, 1, null)
    .addElement(1051, 2, SCORE_FACTOR);
  SCORE_FACTOR
    .addElement(284, 1, null)
    .addElement(277, 2, null)
    .addElement(530, 3, new Long(1L))
    .addElement(540, 4, null)
    .addElement(1052, 5, null);
  // Fields 1 and 6 use code 1051 with GENIE_ENTRY and CLIENT_SEARCH_PRIORITY, which ties the
  // response to nearly every other type through GENIE_ENTRY's nested fields.
  GENIE_RESPONSE
    .addElement(1051, 1, GENIE_ENTRY)
    .addElement(539, 2, EVENT_ID)
    .addElement(533, 3, null)
    .addElement(533, 5, null)
    .addElement(1051, 6, CLIENT_SEARCH_PRIORITY);
  // Field 1 has no default, while fields 2, 3 and 4 default to 1, 1000 and 0 respectively.
  CLIENT_SEARCH_PRIORITY
    .addElement(277, 1, null)
    .addElement(530, 2, new Long(1L))
    .addElement(533, 3, new Long(1000L))
    .addElement(533, 4, new Long(0L));
  // Apart from fields 1 and 18, each field nests a different message type; tags 5 and 10 are
  // skipped.
  GENIE_ENTRY
    .addElement(277, 1, null)
    .addElement(539, 2, LOCAL_BUSINESS_AD)
    .addElement(539, 3, LOCAL_BUSINESS_LISTING)
    .addElement(539, 4, SUGGESTION)
    .addElement(539, 6, FRIEND)
    .addElement(539, 7, SEARCH_HISTORY)
    .addElement(539, 8, RED_PIN_SEARCH)
    .addElement(539, 9, CALENDAR_EVENT)
    .addElement(539, 11, CLIENT_CATEGORY)
    .addElement(539, 12, ONEBOX_RESULT)
    .addElement(539, 13, ZEITGEIST)
    .addElement(539, 14, UPDATE)
    .addElement(539, 15, NEWS_STORY)
    .addElement(539, 16, WEATHER_FORECAST)
    .addElement(539, 17, SCORE)
    .addElement(533, 18, null);
  WEATHER_CONFIG
    .addElement(540, 6, null);
  // Field 4 defaults to TRUE and field 5 to FALSE, while the remaining four fields have no
  // default.
  NEWS_CONFIG
    .addElement(1052, 1, null)
    .addElement(1052, 2, null)
    .addElement(533, 3, null)
    .addElement(536, 4, ProtoBuf.TRUE)
    .addElement(536, 5, ProtoBuf.FALSE)
    .addElement(540, 6, null);
  // Tags 3 and 5 are not declared, so the fields run 1, 2, 4, 6 and then 7 through 11.
  NEWS_STORY
    .addElement(540, 1, null)
    .addElement(540, 2, null)
    .addElement(540, 4, null)
    .addElement(531, 6, null)
    .addElement(540, 7, null)
    .addElement(540, 8, null)
    .addElement(540, 9, null)
    .addElement(540, 10, null)
    .addElement(540, 11, null);
  WEATHER_CONDITION
    .addElement(275, 1, null)
    .addElement(540, 2, null)
    .addElement(540, 3, null)
    .addElement(540, 4, null)
    .addElement(540, 5, null)
    .addElement(533, 6, null)
    .addElement(533, 7, null)
    .addElement(533, 8, null)
    .addElement(540, 9, null)
    .addElement(540, 10, null)
    .addElement(540, 11, null)
    .addElement(540, 12, null)
    .addElement(540, 13, null)
    .addElement(531, 14, null)
    .addElement(533, 15, null);
  // The same WEATHER_CONDITION type is used for three fields: field 2 with code 539, and fields 3
  // and 4 with code 1051.
  WEATHER_FORECAST
    .addElement(540, 1, null)
    .addElement(539, 2, WEATHER_CONDITION)
    .addElement(1051, 3, WEATHER_CONDITION)
    .addElement(1051, 4, WEATHER_CONDITION);
  RED_PIN_SEARCH
    .addElement(284, 1, null);
  CLIENT_CATEGORY
    .addElement(284, 1, null)
    .addElement(284, 2, null)
    .addElement(540, 3, null)
    .addElement(540, 4, null)
    .addElement(533, 5, null)
    .addElement(540, 6, null);
  LOCAL_BUSINESS_AD
    .addElement(540, 1, null)
    .addElement(540, 2, null)
    .addElement(540, 3, null)
    .addElement(540, 4, null)
    .addElement(540, 5, null)
    .addElement(540, 6, null)
    .addElement(540, 7, null)
    .addElement(540, 8, null)
    .addElement(540, 9, null)
    .addElement(540, 10, null)
    .addElement(540, 11, null);
  LOCAL_BUSINESS_LISTING
    .addElement(540, 1, null)
    .addElement(1052, 2, null)
    .addElement(540, 3, null)
    .addElement(540, 4, null)
    .addElement(530, 5, null)
    .addElement(530, 6, null)
    .addElement(539, 7, LOCATION)
    .addElement(531, 8, null)
    .addElement(540, 9, null)
    .addElement(533, 10, null)
    .addElement(533, 11, null);
  SUGGESTION
    .addElement(533, 1, null)
    .addElement(540, 2, null)
    .addElement(533, 3, null)
    .addElement(540, 4, null);
  FRIEND
    .addElement(540, 1, null)
    .addElement(539, 2, LOCATION)
    .addElement(540, 3, null)
    .addElement(540, 4, null)
    .addElement(540, 5, null);
  ONEBOX_RESULT_VALUE
    .addElement(284, 1, null)
    .addElement(284, 2, null);
  // Field 7 is the only field here with a default, a Long of 1.
  RENDERED_ONEBOX_RESULT
    .addElement(540, 1, null)
    .addElement(540, 2, null)
    .addElement(540, 3, null)
    .addElement(540, 4, null)
    .addElement(531, 5, null)
    .addElement(531, 6, null)
    .addElement(533, 7, new Long(1L))
    .addElement(540, 8, null);
  // ONEBOX_RESULT nests both types declared just above it, and is in turn nested by SEARCH_HISTORY
  // field 2 and GENIE_ENTRY field 12.
  ONEBOX_RESULT
    .addElement(277, 1, null)
    .addElement(540, 2, null)
    .addElement(1051, 3, ONEBOX_RESULT_VALUE)
    .addElement(539, 4, RENDERED_ONEBOX_RESULT)
    .addElement(540, 5, null)
    .addElement(536, 6, null)
    .addElement(540, 7, null)
    .addElement(540, 8, null)
    .addElement(531, 9, null);
  // Field 2 uses code 1051 with ONEBOX_RESULT, so a change to ONEBOX_RESULT also reaches this
  // type.
  SEARCH_HISTORY
    .addElement(284, 1, null)
    .addElement(1051, 2, ONEBOX_RESULT);
  CALENDAR_EVENT
    .addElement(540, 1, null)
    .addElement(540, 2, null)
    .addElement(540, 3, null)
    .addElement(275, 4, null)
    .addElement(275, 5, null);
  ZEITGEIST
    .addElement(533, 1, null)
    .addElement(540, 2, null);
  // Field 4 embeds LOCATION, sharing that schema with the other three types that nest it.
  UPDATE
    .addElement(540, 1, null)
    .addElement(540, 2, null)
    .addElement(284, 3, null)
    .addElement(539, 4, LOCATION)
    .addElement(540, 5, null)
    .addElement(284, 6, null)
    .addElement(280, 7, null);
}
}
