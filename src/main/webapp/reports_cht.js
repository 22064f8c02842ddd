// Report categories and their reports for the portal form: initListGroup('Reports', category, report)
var listGroups = {
  Reports: [
    ['Traffic', 'Traffic', [
      ['Traffic1', 'Traffic summary'],
      ['Traffic2', 'Top ports by source'],
      ['Traffic3', 'Top ports by destination'],
      ['Traffic4', 'Traffic by source IP'],
      ['Traffic5', 'Top denied ports'],
      ['Traffic6', 'Top denied sources'],
      ['Traffic7', 'Traffic log']]],
    ['IDP', 'Intrusion detection', [
      ['IDP1', 'Top attacks'],
      ['IDP2', 'Top attack sources'],
      ['IDP3', 'Top attack targets'],
      ['IDP4', 'Attacks by priority'],
      ['IDP5', 'Attacks by status'],
      ['IDP6', 'Intrusion log']]],
    ['VIRUS', 'Antivirus', [
      ['VIRUS1', 'Top viruses'],
      ['VIRUS2', 'Virus events by type'],
      ['VIRUS3', 'Virus events by priority'],
      ['VIRUS4', 'Virus log']]],
    ['SPAM', 'Spam', [
      ['SPAM1', 'Spam by service'],
      ['SPAM2', 'Top spam sources'],
      ['SPAM3', 'Spam log']]],
    ['WEBFILTER', 'Web filter', [
      ['WEBFILTER1', 'Top blocked hosts'],
      ['WEBFILTER2', 'Top blocked sources'],
      ['WEBFILTER3', 'Top allowed hosts'],
      ['WEBFILTER4', 'Top allowed sources'],
      ['WEBFILTER5', 'Web filter log']]],
    ['SYSTEM', 'System', [
      ['SYSTEM1', 'Events by type'],
      ['SYSTEM2', 'Events by priority'],
      ['SYSTEM3', 'Event log']]]
  ]
};
