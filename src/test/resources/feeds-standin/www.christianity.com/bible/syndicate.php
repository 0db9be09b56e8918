<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
  <channel>
    <title>Daily Bible Verse (stand-in)</title>
    <link>http://www.christianity.com/</link>
    <description>Stand-in document</description>
    <item>
      <title>Psalms 23:1</title>
      <link>http://www.christianity.com/bible/psalms-23-1</link>
      <guid>http://www.christianity.com/bible/psalms-23-1</guid>
      <pubDate>Mon, 01 Jan 2024 00:00:00 GMT</pubDate>
      <description>&quot;The LORD is my shepherd; I shall not want.&quot;</description>
    </item>
  </channel>
</rss>
