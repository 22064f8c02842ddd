// Stand-in for the chained selects script that the portal page loads: only initListGroup, which the page calls.
// A list group (see reports_en.js) is an array of [value, label, [[value, label], ...]].
function initListGroup(name, firstSelect, secondSelect) {
  var group = listGroups[name];
  function fill(select, options) {
    select.options.length = 0;
    for (var i = 0; i < options.length; i++) {
      select.options[select.options.length] = new Option(options[i][1], options[i][0]);
    }
  }
  fill(firstSelect, group);
  firstSelect.onchange = function () {
    fill(secondSelect, group[firstSelect.selectedIndex][2]);
  };
  firstSelect.onchange();
}
