-- Stand-in for the box's cloud app: its database, one table for each path the SDK's wrappers use,
-- with the columns they read and write. Join paths are views, and the provider runs their queries on
-- the view's FROM clause, since the wrappers name table-qualified columns (media.name AS name).
-- The last tables hold what the call() interfaces answer from.

CREATE TABLE channels (_id INTEGER PRIMARY KEY, id INTEGER, name TEXT, parent_id INTEGER,
    lineup_evravan INTEGER, channel_medium INTEGER, extra TEXT, fb_id TEXT, is_aggregator INTEGER DEFAULT 0,
    source TEXT, source_type TEXT, thumbnail TEXT, aspect_ratio INTEGER, min_bitrate INTEGER,
    max_bitrate INTEGER, operator_default INTEGER DEFAULT 0, pg_rating INTEGER, channel_type INTEGER DEFAULT 0,
    archive_period INTEGER, archive_min_timeshift INTEGER);
CREATE TABLE epg (_id INTEGER PRIMARY KEY, id INTEGER, linear_channel_id INTEGER, media_id INTEGER,
    title TEXT, plot TEXT, is_faked INTEGER, categories TEXT, start_sec INTEGER, stop_sec INTEGER, thumbnail TEXT);
CREATE TABLE user_favorite_channels (id INTEGER PRIMARY KEY, channel_id INTEGER);
CREATE TABLE user_epg_reminders (_id INTEGER PRIMARY KEY, epg_id INTEGER, media_id INTEGER, original_show_time TEXT);
CREATE TABLE user_epg_view_history (id INTEGER PRIMARY KEY, epg_id INTEGER, position_sec INTEGER, position_percent REAL);

CREATE TABLE users (id INTEGER PRIMARY KEY, username TEXT, first_name TEXT, last_name TEXT, name TEXT,
    picture TEXT, picture_small TEXT, picture_medium TEXT, fb_id TEXT, fb_access_token TEXT,
    fb_access_token_invalid INTEGER DEFAULT 0, fb_access_token_set INTEGER, pin_code TEXT, pin_code_set INTEGER,
    inactive INTEGER, state INTEGER DEFAULT 0, forced_global_state INTEGER DEFAULT -1);
CREATE TABLE view_states (_id INTEGER PRIMARY KEY, user_id INTEGER, global_state INTEGER DEFAULT 0,
    view_state INTEGER DEFAULT 1, view_state_idx INTEGER DEFAULT 0, view_state_str TEXT);
CREATE TABLE evravan_friends (_id INTEGER PRIMARY KEY, friend_id INTEGER, name TEXT, fb_id TEXT, picture TEXT,
    picture_small TEXT, picture_medium TEXT, first_name TEXT, last_name TEXT, interaction_freq INTEGER, username TEXT);
CREATE TABLE social_friends (_id INTEGER PRIMARY KEY, friend_id TEXT, user_id INTEGER, comigo_friend_id INTEGER,
    status_update INTEGER, first_name TEXT, last_name TEXT, net_id INTEGER, name TEXT, picture TEXT,
    picture_small TEXT, picture_medium TEXT, cover_image TEXT, status TEXT);
CREATE TABLE user_extended_info (_id INTEGER PRIMARY KEY, status TEXT, status_update INTEGER, cover_image TEXT);
CREATE TABLE user_posts (_id INTEGER PRIMARY KEY, sn_type INTEGER, post_type INTEGER, user_media_type INTEGER,
    user_object_idx INTEGER, post_message TEXT, include_friends INTEGER, preview_only INTEGER, post_extra_info TEXT);

CREATE TABLE media (id INTEGER PRIMARY KEY, name TEXT, display_name TEXT, media_type INTEGER, parent_id INTEGER,
    root_parent_id INTEGER, base_media_id INTEGER, aggregator_type INTEGER, group_order INTEGER, fb_id TEXT,
    categories TEXT DEFAULT '[]', "cast" TEXT, directors TEXT, languages TEXT DEFAULT '[]', season INTEGER,
    episode INTEGER, imdb_id INTEGER, length INTEGER, plot TEXT, release_date INTEGER, thumbnail TEXT, images TEXT, trailer TEXT, trailer_type TEXT,
    year INTEGER, pg_rating INTEGER);
CREATE TABLE media_feedbacks (media_id INTEGER, rating REAL, rating_count INTEGER, likes INTEGER, dislikes INTEGER,
    fb_likes INTEGER, rating_sources TEXT);
CREATE TABLE media_user_feedbacks (id INTEGER PRIMARY KEY, media_id INTEGER, fb_type INTEGER, ext_post INTEGER);
CREATE TABLE device_media_files (id INTEGER PRIMARY KEY, media_id INTEGER, full_path TEXT, subtitles TEXT,
    mismatched INTEGER DEFAULT 0, alt_media_id INTEGER);
-- A view counts as finished from 90 percent on and as partly seen from 180 seconds on.
CREATE TABLE user_view_history (id INTEGER PRIMARY KEY, user_id INTEGER, source TEXT, source_type INTEGER,
    media_id INTEGER, position_sec INTEGER, position_percent REAL, view_indication INTEGER GENERATED ALWAYS AS
    (CASE WHEN position_percent >= 90 THEN 1 WHEN position_sec >= 180 THEN 2 ELSE 0 END));
CREATE TABLE user_watch_queue (id INTEGER PRIMARY KEY, status INTEGER DEFAULT 0, priority INTEGER,
    source_type INTEGER, source TEXT, media_id INTEGER);

CREATE TABLE vod_catalog (id INTEGER PRIMARY KEY, name TEXT, provider INTEGER, thumbnail TEXT, thumbnail_large TEXT,
    src_thumb_layout INTEGER, list_id INTEGER, source_list_id INTEGER, list_order INTEGER, layout INTEGER,
    entry_type INTEGER, vod_media_id INTEGER);
CREATE TABLE vod_media (id INTEGER PRIMARY KEY, media_id INTEGER, provider INTEGER, provider_media_id INTEGER,
    price REAL, latest INTEGER, recommended INTEGER, source_url TEXT, source_type TEXT, source_length INTEGER,
    source_res INTEGER, source_title TEXT, name TEXT, display_name TEXT, media_type INTEGER, parent_id INTEGER,
    root_parent_id INTEGER, base_media_id INTEGER, aggregator_type INTEGER, group_order INTEGER, fb_id TEXT,
    categories TEXT DEFAULT '[]', "cast" TEXT, directors TEXT, languages TEXT DEFAULT '[]', season INTEGER,
    episode INTEGER, imdb_id INTEGER, length INTEGER, plot TEXT, release_date INTEGER, thumbnail TEXT, images TEXT, trailer TEXT, trailer_type TEXT,
    year INTEGER, pg_rating INTEGER);
CREATE TABLE vod_promotions (id INTEGER PRIMARY KEY, source_type INTEGER, list_order INTEGER, title TEXT,
    vod_media_id INTEGER, source TEXT, list_id INTEGER);

CREATE TABLE user_online_medias (id INTEGER PRIMARY KEY, remote_id TEXT, name TEXT, thumbnail_url TEXT, URL TEXT,
    description TEXT, length INTEGER, media_type INTEGER);
CREATE TABLE online_media_feed (id INTEGER PRIMARY KEY, remote_post_id TEXT, remote_user_id TEXT, message TEXT,
    post_creation_time INTEGER, online_media_id INTEGER, total_likes INTEGER DEFAULT 0, total_comments INTEGER DEFAULT 0,
    likes_remote_ids TEXT, can_like INTEGER DEFAULT 1);
CREATE TABLE user_online_view_history (id INTEGER PRIMARY KEY, online_media_id INTEGER, position_sec INTEGER,
    position_percent REAL, view_indication INTEGER GENERATED ALWAYS AS
    (CASE WHEN position_percent >= 90 THEN 1 WHEN position_sec >= 180 THEN 2 ELSE 0 END));
CREATE TABLE user_online_watch_queue (id INTEGER PRIMARY KEY, online_media_id INTEGER, status INTEGER DEFAULT 0,
    priority INTEGER);
CREATE TABLE online_media_categories (id INTEGER PRIMARY KEY, online_provider_id INTEGER, remote_id TEXT, name TEXT);
CREATE TABLE online_media_providers (id INTEGER PRIMARY KEY, name TEXT, list_order INTEGER);

CREATE TABLE user_apps_notifications (id INTEGER PRIMARY KEY, application_id INTEGER, title TEXT, message TEXT,
    thumbnail TEXT, payload TEXT, created_at TEXT, status INTEGER DEFAULT 0, was_read INTEGER DEFAULT 0);
CREATE TABLE device_applications (id INTEGER PRIMARY KEY, name TEXT, package_name TEXT, version_code INTEGER,
    version_name TEXT, extra TEXT, install_time INTEGER, last_update_time INTEGER, defaults INTEGER, installed_on INTEGER);
CREATE TABLE devices (id INTEGER PRIMARY KEY, dev_id TEXT, push_token TEXT, dev_type INTEGER);
CREATE TABLE sys_preferences (id INTEGER PRIMARY KEY, name TEXT, value TEXT);
CREATE TABLE feature_provisioning (feature TEXT, state INTEGER, extra_cfg TEXT);
CREATE TABLE view_stats (id INTEGER PRIMARY KEY, rating REAL);

CREATE VIEW friends_view_states_join AS SELECT * FROM evravan_friends
    JOIN view_states ON view_states.user_id = evravan_friends.friend_id;
CREATE VIEW media_join AS SELECT * FROM device_media_files
    JOIN media ON media.id = device_media_files.media_id
    LEFT JOIN media_feedbacks ON media_feedbacks.media_id = media.id;
CREATE VIEW media_full_join AS SELECT * FROM media
    LEFT JOIN media_feedbacks ON media_feedbacks.media_id = media.id;
-- The history joins hold the history of the session user, whose uid the provider puts for '__me__'.
CREATE VIEW media_join_user_view_hist_join AS SELECT * FROM device_media_files
    JOIN media ON media.id = device_media_files.media_id
    LEFT JOIN media_feedbacks ON media_feedbacks.media_id = media.id
    LEFT JOIN user_view_history ON user_view_history.media_id = media.id AND user_view_history.source_type = 2
        AND user_view_history.user_id = '__me__';
CREATE VIEW media_full_user_view_hist_join AS SELECT * FROM media
    LEFT JOIN media_feedbacks ON media_feedbacks.media_id = media.id
    LEFT JOIN user_view_history ON user_view_history.media_id = media.id AND user_view_history.source_type = 2
        AND user_view_history.user_id = '__me__';
CREATE VIEW user_watch_queue_media_join AS SELECT * FROM user_watch_queue
    JOIN media ON media.id = user_watch_queue.media_id AND user_watch_queue.source_type = 2
    LEFT JOIN media_feedbacks ON media_feedbacks.media_id = media.id;
CREATE VIEW vod_catalog_media_join AS SELECT * FROM vod_catalog
    JOIN vod_media ON vod_media.id = vod_catalog.vod_media_id
    LEFT JOIN media_feedbacks ON media_feedbacks.media_id = vod_media.media_id;
CREATE VIEW vod_catalog_media_user_view_hist_join AS SELECT * FROM vod_catalog
    JOIN vod_media ON vod_media.id = vod_catalog.vod_media_id
    LEFT JOIN media_feedbacks ON media_feedbacks.media_id = vod_media.media_id
    LEFT JOIN user_view_history ON user_view_history.media_id = vod_media.id AND user_view_history.source_type = 3
        AND user_view_history.user_id = '__me__';
CREATE VIEW user_watch_queue_vod_join AS SELECT * FROM user_watch_queue
    JOIN vod_media ON vod_media.id = user_watch_queue.media_id AND user_watch_queue.source_type = 3
    LEFT JOIN vod_catalog ON vod_catalog.vod_media_id = vod_media.id
    LEFT JOIN media_feedbacks ON media_feedbacks.media_id = vod_media.media_id;
CREATE VIEW vod_promotions_catalog_media AS SELECT * FROM vod_promotions
    JOIN vod_media ON vod_media.id = vod_promotions.vod_media_id
    LEFT JOIN vod_catalog ON vod_catalog.vod_media_id = vod_promotions.vod_media_id;

CREATE TABLE media_recommendations (media_id INTEGER, media_source_type INTEGER, recommended_media_id INTEGER);
CREATE TABLE media_friend_ext_feedbacks (media_id INTEGER, fb_id TEXT);
CREATE TABLE user_infos (id INTEGER PRIMARY KEY, name TEXT, first_name TEXT, last_name TEXT, picture TEXT,
    picture_medium TEXT, picture_small TEXT);
CREATE TABLE online_media (id INTEGER PRIMARY KEY, remote_id TEXT, name TEXT, thumbnail_url TEXT, URL TEXT,
    description TEXT, length INTEGER, media_type INTEGER);
CREATE TABLE page_details (page_id TEXT, name TEXT)
